/*
 * Plays a list of audio tracks shown in a RecyclerView, with playback, seek, shuffle and repeat
 * controls and a context menu per track. The activity binds to AudioService in onStart and unbinds
 * in onStop. The service reports state, position, title and errors as local broadcasts, which
 * AudioServiceReceiver applies only while the service plays this activity's playlist. Loading,
 * expanding and saving the playlist run in Audio48802_PlaylistManager, which is started by intents
 * and answered by broadcasts to PlaylistManagerReceiver; that receiver swaps the playlist field
 * and hands it to the service via syncServicePlaylist. Shuffle and repeat choices persist in
 * shared preferences and are reapplied to each newly loaded playlist.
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
 * Audio player that uses a playlist.
 */
public class Audio48802 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    // Context menu groups
    private static final int ITEM_GROUP_RINGTONE = 1;
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_INFO = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected. onCreateContextMenu only adds entries
     * for the info, ringtone, notification, alarm and share groups.
     */
    private static final int ITEM_GROUP_PLAY_CACHED = 11;
    private static final int ITEM_GROUP_CACHE = 12;
    private static final int ITEM_GROUP_STOP_DOWNLOAD = 13;
    private static final int ITEM_GROUP_STREAM = 14;
    private static final int ITEM_GROUP_PLAY = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_RESET = 18;
    private static final int ITEM_GROUP_DELETE = 19;

    // Permission request types
    private static final int RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSIONS_REQUEST = 2;
    private static final int ALARM_PERMISSIONS_REQUEST = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult and
     * checked in onActivityResult. It is kept apart from the three permission request codes 1 to
     * 3, which travel through ActivityCompat.requestPermissions instead.
     */
    private static final int WRITE_SETTINGS_PERMISSIONS_ACTIVITY = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * TrackInfoErrorRunnable removes dialog 3 by its literal value, so changing this id also
     * requires changing that call.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop, so it only
     * runs while the activity is started. It reads views and the service reference of the
     * enclosing activity directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Make sure the intent is for our audio queue
            if (isPlayingThisQueue() == false)
            {
                // isPlayingThisQueue is false while audioService is null or while the service
                // plays another playlist, so broadcasts that arrive before onServiceConnected, or
                // that concern another queue, change nothing here.
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action) == true)
            {
                String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing.
                // The sender must therefore always include a valid constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // In Preparing, the title comes from the service if bound and the pause button
                    // is shown (setPlayPauseVisible passes because this queue is playing).
                    // Blinking left over from a pause stops, and the seek bar and elapsed time
                    // restart at zero before the new track reports a position.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // In Stopped, progress returns to zero and setPlayPauseVisible(false) hides
                    // pause and shows play.
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlinking();

                        // If the track name is already set, clears it.
                        if (Audio48802.this.statusText != null &&
                            Audio48802.this.statusText.equals(getString(R.string.no_track)) == false)
                        {
                            // Comparing with the no_track string keeps the placeholder and blanks
                            // only a real title. For example, a title of Song A becomes empty,
                            // while a title equal to no_track stays.
                            setTitleText("");
                        }

                        break;

                    // In Playing, updatePlaybackUi reloads duration, position and title from the
                    // service and starts the once-a-second progressUpdater. stopBlinking makes the
                    // elapsed time steady and visible again after a pause.
                    case Playing:
                        updatePlaybackUi();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;

                    // In Paused, the play button returns and the elapsed time starts blinking
                    // through the Blinker built in the constructor, until a later state calls
                    // stopBlinking.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;

                    default:
                        // Do nothing
                        break;
                }

                // Every state broadcast redraws all rows, so the per-row indicators drawn by the
                // adapter follow the service. recyclerView is used without a check; onCreate
                // assigns it before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action) == true)
            {
                // seekBar is nulled in onStop and looked up again by updatePlaybackUi. A position
                // broadcast that lands while it is null is dropped rather than throwing.
                if (seekBar != null)
                {
                    int position =
                        intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true)
            {
                String nowPlaying =
                    intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");

                // Chooses the title. A null or empty text becomes the no_track placeholder. A real
                // text is used as is, except while the service is Stopped and a real title is
                // already showing; then the title is blanked instead. For example, with the
                // service Stopped, current title Song A and new text Song B, the title becomes
                // empty; if the current title is no_track, Song B is shown.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            // If the track name is already set, doesn't
                            // let player set it as well when player is not playing.
                            if (Audio48802.this.statusText != null &&
                                Audio48802.this.statusText.equals(getString(R.string.no_track)) == false)
                            {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTitleText(nowPlaying);
            }
            else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action) == true)
            {
                // Do nothing
            }
            else if ("syvito.somaligabay.broadcast.ERROR".equals(action) == true)
            {
                // A missing message leaves the title alone. Otherwise the error text replaces the
                // title and becomes statusText, which later title checks compare against.
                String msg = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");

                if (msg != null)
                {
                    setTitleText(msg);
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
     * Handles playlist broadcast intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist newPlaylist = null;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            boolean wasPlaying;

            if ("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true)
            {
                // Track if the audio service was playing this playlist
                wasPlaying = true;

                // wasPlaying ends false when no service is bound or when the service holds a
                // different playlist. It stays true when the service has no playlist at all. A
                // true value therefore guarantees that audioService is non-null for the
                // setPlaylist call below.
                if (Audio48802.this.audioService == null ||
                    Audio48802.this.audioService.getPlaylist() != null &&
                    Audio48802.this.audioService.getPlaylist().isSamePlaylist(Audio48802.this.playlist) == false)
                {
                    wasPlaying = false;
                }

                // Get current repeat and shuffle modes
                repeatMode = Audio48802.this.getRepeatMode();
                // Both modes are read before the playlist field is replaced. getRepeatMode and
                // getShuffleMode prefer the saved preferences, so the user's last choice overrides
                // whatever modes the loaded playlist carried.
                shuffleMode = Audio48802.this.getShuffleMode();

                // Set playlist
                newPlaylist = Audio48802_PlaylistManager.getCurrentPlaylist();

                // The manager publishes its result through a static holder, not through this
                // intent. A null result leaves the current playlist, list view and service
                // untouched.
                if (newPlaylist != null)
                {
                    Audio48802.this.playlist = newPlaylist;

                    // Restore repeat and shuffle modes into the newly loaded playlist
                    Audio48802.this.playlist.repeatMode = repeatMode;
                    Audio48802.this.playlist.shuffleMode = shuffleMode;

                    // By now the playlist field already refers to the new playlist, and that field
                    // is what syncServicePlaylist compares the service queue against when it
                    // decides whether to carry the current track index over.
                    Audio48802.this.syncServicePlaylist(Audio48802.this.playlist);

                    Audio48802.this.refreshPlaylistView();

                    Audio48802.this.updateModeIndicators();

                    // Hands the loaded playlist, with its restored modes, back to the manager to
                    // save. The expanded branch below does not do this, because expandPlaylist
                    // already asks the manager to save after expanding.
                    Audio48802.this.savePlaylistToFile();

                    if (wasPlaying == true)
                    {
                        // Update the player's playlist
                        Audio48802.this.audioService.setPlaylist(Audio48802.this.playlist);
                        Audio48802.this.audioService.startPosition = 0;
                    }

                    // If the service is not playing this playlist, this resets the controls to the
                    // no-track state; otherwise it reloads duration, position and title.
                    Audio48802.this.updatePlaybackUi();

                    // If the track is currently paused, shows playback controls and timers
                    if (Audio48802.this.audioService != null && isPlayingThisQueue() == true &&
                        Audio48802.this.audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        Audio48802.this.startBlinking();
                    }
                }
            }
            else if ("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true)
            {
                // The load produced no playlist, so the playlist is rebuilt from the track
                // resources. The outcome comes back later as PLAYLIST_EXPANDED, or as ERROR with
                // ERROR_EXPANDING.
                expandPlaylist();
            }
            else if ("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true)
            {
                // Track if the audio service was playing this playlist
                wasPlaying = true;

                // This branch mirrors the loaded branch but skips the save, the playback UI
                // refresh and the paused-state blinking. It always stops the refresh spinner, even
                // when the manager returned no playlist.
                if (Audio48802.this.audioService == null ||
                    Audio48802.this.audioService.getPlaylist() != null &&
                    Audio48802.this.audioService.getPlaylist().isSamePlaylist(Audio48802.this.playlist) == false)
                {
                    wasPlaying = false;
                }

                // Get current repeat and shuffle modes
                repeatMode = Audio48802.this.getRepeatMode();
                shuffleMode = Audio48802.this.getShuffleMode();

                // Set playlist
                newPlaylist = Audio48802_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    Audio48802.this.playlist = newPlaylist;

                    // Restore repeat and shuffle modes into the newly loaded playlist
                    Audio48802.this.playlist.repeatMode = repeatMode;
                    Audio48802.this.playlist.shuffleMode = shuffleMode;

                    Audio48802.this.syncServicePlaylist(Audio48802.this.playlist);

                    Audio48802.this.refreshPlaylistView();

                    Audio48802.this.updateModeIndicators();

                    if (wasPlaying == true)
                    {
                        // Update the player's playlist
                        Audio48802.this.audioService.setPlaylist(Audio48802.this.playlist);
                        Audio48802.this.audioService.startPosition = 0;
                    }
                }

                Audio48802.this.stopRefreshAnimation();
            }
            else if ("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true)
            {
                // Do nothing
            }
            else if ("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.ERROR".equals(action) == true)
            {
                PlaylistStatus status;
                // Only ERROR_EXPANDING has a visible effect: it stops the spinner started by
                // expandPlaylist, while save and load errors change nothing. A STATUS string that
                // is not a PlaylistStatus constant makes valueOf throw; a missing STATUS skips the
                // switch entirely.
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles ringtone service broadcast intents.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action) == true)
            {
                // Do nothing
            }
            else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action) == true)
            {
                // Do nothing
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and with what the service is playing, off the
     * main thread, and returns a Boolean that tells onPostExecute whether rows need redrawing. The
     * activity field must be assigned before execute, since doInBackground dereferences it without
     * a check.
     */
    final class SyncTask extends AsyncTask
    {
        // Outer class instance
        Audio48802 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            int i;

            boolean itemChanged = false;

            // Needs both a playlist and a bound cache service. With either missing, the task
            // returns false and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // cacheEnabled decides whether files on disk still count as cached. cacheWifiOnly
                // only gates the automatic download of QUEUED entries further down.
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean cacheWifiOnly = NetworkState.isAvailable();

                String uri;
                boolean isCurrentTrack;

                boolean queuePlaying;
                AudioItem audioServiceItem;

                if (activity.audioService != null)
                {
                    // queuePlaying is true only when the service plays this playlist. Otherwise an
                    // AudioItem.empty() placeholder stands in for the current item, and the
                    // current-track block at the bottom of the loop is skipped.
                    queuePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    if (queuePlaying == true)
                    {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        audioServiceItem = AudioItem.empty();
                    }

                    // Sync playlist and cache
                    int n = activity.playlist.size();

                    // isCancelled is checked before every item, so the cancel(true) in onStop ends
                    // the loop early. Entries already updated keep their new state.
                    for (i = 0; i < n && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;
                        isCurrentTrack = item.isSameTrack(audioServiceItem);

                        // Check for cached item
                        if (activity.audioCacheService.hasEntry(uri) == true)
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A retained entry stays retained only when caching is enabled and its
                            // file exists; otherwise retain is cleared. The parenthesised test
                            // fails when caching is off, when the file name is null or empty, or
                            // when the file is absent on disk.
                            if (cacheItem.retain == true)
                            {
                                if ((cacheEnabled == true && activity.cacheFileExists(cacheItem.fileName)) == false)
                                {
                                    // Marked as cached, but no file exists
                                    activity.audioCacheService.setRetain(uri, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded but unretained entry is settled either way: it is
                                // marked retained when its file is usable, or reset to NONE
                                // otherwise. Both outcomes count as a change.
                                if (cacheEnabled == true && activity.cacheFileExists(cacheItem.fileName) == true)
                                {
                                    activity.audioCacheService.setRetain(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                itemChanged = true;
                            }

                            // Updates the status, if necessary
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued entries are downloaded only when cacheWifiOnly is true and
                            // the item is downloadable and not a live stream. An entry still
                            // marked PLAYING or STREAMING is demoted to STOPPED unless it is the
                            // service's current track in this same playlist. For example, after
                            // the service moves from track 2 to track 3, track 2's stale PLAYING
                            // mark becomes STOPPED.
                            if (cacheWifiOnly == true && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() == true && item.type.isLiveStream() == false)
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (queuePlaying == false || isCurrentTrack == false))
                            {
                                // Player is playing another queue or another track
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // If we're playing and this is the current track
                        if (queuePlaying == true && isCurrentTrack == true)
                        {
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other service state the
                            // item is skipped without counting a change. These setStatus calls run
                            // even when hasEntry was false above.
                            if (activity.audioService.isPlaying() == true)
                            {
                                if (activity.audioService.isStreaming() == true)
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if (activity.audioService.isPaused() == false)
                                {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }

                            itemChanged = true;
                        }
                    }
                }
                else // audioService == null
                {
                    // Sync only playlist and cache
                    int n = activity.playlist.size();

                    // Without a playback service, only the retained and downloaded checks run,
                    // with the same outcomes as above. The continue statements skip entries that
                    // already agree with the disk, so those do not count as changed.
                    for (i = 0; i < n && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                        {
                            continue;
                        }

                        uri = item.uri;

                        // Check for cached item
                        if (activity.audioCacheService.hasEntry(uri) == true)
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.retain == true)
                            {
                                if (cacheEnabled == true && activity.cacheFileExists(cacheItem.fileName) == true)
                                {
                                    continue;
                                }

                                activity.audioCacheService.setRetain(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (cacheEnabled == true && activity.cacheFileExists(cacheItem.fileName) == true)
                                {
                                    activity.audioCacheService.setRetain(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            itemChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return itemChanged;
        }

        @Override
        protected final void onCancelled()
        {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // result is the Boolean returned by doInBackground. Only a true value redraws the
            // rows, and only if the RecyclerView is still present.
            Boolean itemChanged = (Boolean) result;

            // Refreshes the playlist if anything changed
            if (isCancelled() == false && itemChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Decides whether the options menu keeps the refresh item. onCreate sets it for expandable
     * playlists, and onSaveInstanceState carries it across recreation so onCreateOptionsMenu can
     * decide without recomputing.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resources require the playlist manager to expand them. It makes onCreate
     * use loadPlaylist instead of building the playlist in place, and it gates the save in onStop
     * and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before refreshMenuItem exists. onCreateOptionsMenu replays
     * it, and the bundle keeps it so the spinner survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Each of these flags gates one context-menu entry in onCreateContextMenu and its handler in
     * onContextItemSelected. shareOnActionBar instead decides whether the options menu keeps its
     * share item.
     */
    private boolean notificationEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareOnActionBar = false;

    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel both clear
     * it. It is saved in the bundle and, like a pending fetch, makes onCreate request the playlist
     * with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound is set in onServiceConnected. bindPending blocks a second bindService call
     * between the request in onStart and that callback. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Track to start once both the playlist and the service exist. It is taken from the
     * AutoPlayTrack intent extra on first creation, and -1 means none. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both available consumes it and
     * resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When true, track 0 is started at the same points as autoPlayTrackIndex, but only if no
     * explicit index is waiting.
     */
    private boolean autoPlayPending;
    /**
     * The visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean progressVisible = false;
    /**
     * Written by the stream-info error callback and read by hasNewTrackInfo, which compares a
     * stream uri against it. It is saved in the bundle under LastBad7Html.
     */
    volatile String lastTrackInfoHtml;
    private Playlist playlist;

    /**
     * The item whose info is being fetched while the progress dialog is up. onPrepareDialog reads
     * it to start the fetch, and showTrackInfo and failures clear it. The bundle carries it, so
     * onCreate knows a fetch was pending.
     */
    AudioItem pendingTrackInfoItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int displayRotation = -1;
    /**
     * The last text passed to setTitleText, kept even when no title view was found. The receivers
     * and updatePlaybackUi compare it with the no_track string to tell whether a real title is
     * showing, and it is saved and restored with the instance state.
     */
    private String statusText;
    private Runnable progressUpdater;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private Blinker blinker;

    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SyncTask syncTask;
    /**
     * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private boolean cacheBound;
    private MetadataLoader pendingRunner;

    // Handler to run code on main thread
    private final Handler mainHandler = new Handler();

    /**
     * -1 until onCreate fills it from AppInfo.getAppId. The share fallback passes it to
     * AppInfo.getAppName.
     */
    int playlistIndexSaved = -1;
    private boolean retainingConfig;
    /**
     * The sound request carried through the write-settings screen and the storage permission
     * dialog. The type is one of the three *_PERMISSIONS_REQUEST codes and the index is a playlist
     * position. Each branch that ends that flow, granted or not, resets both to -1.
     */
    private int permissionRequestIndex = -1;
    private int permissionRequestType = -1;
    // Custom controls
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons and for the title and time views.
     * applyToolbarColors replaces this starting value with the theme or swatch color; the starting
     * value stays only when no toolbar theme is found.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat buttons when their mode is off. It is derived from
     * primaryColor by ThemeUtils.getSecondaryColor, or equals primaryColor when there is no
     * toolbar theme.
     */
    private int secondaryColor = -536870913;

    private int toolbarColor;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's scroll view. It is saved in the bundle and reapplied after the
     * dialog lays out, and showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Dialog texts set by setTrackInfo and saved in the bundle, so a recreated activity can refill
     * the dialog without fetching again. A null or empty text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Callbacks for the AudioService binding requested in onStart or playIndex.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Hold a reference to the service
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Repaints the controls with the real service state, replacing the no-track display
            // that onStart showed while unbound.
            updatePlaybackUi();

            // If the track is currently paused, shows playback controls and timers
            if (audioService != null && isPlayingThisQueue() == true &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Handle the case where playlist is different from
            // the playlist being played by the audio service
            if (playlist != null && audioService != null)
            {
                Playlist queue = audioService.getPlaylist();

                // A non-empty service queue that is this same playlist is adopted, including its
                // current index, and pushed into the adapter. A non-empty queue from another
                // playlist is left playing untouched. An empty or missing queue receives this
                // activity's playlist.
                if (queue != null && queue.size() != 0)
                {
                    if (playlist.isSamePlaylist(queue) == true)
                    {
                        playlist = queue;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(queue);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // Plays the specified track, if any.
                // Must be after audioService is set.
                if (autoPlayTrackIndex >= 0)
                {
                    // An explicit index takes precedence over a pending play of track 0. Both
                    // flags are cleared, so a later reconnect does not start playback again.
                    playIndex(autoPlayTrackIndex);

                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending == true)
                {
                    playIndex(0);

                    autoPlayPending = false;
                }
            }

            // Refreshes the shuffle and repeat icons. getShuffleMode and getRepeatMode read the
            // saved preferences first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Holds a reference to the service
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // selectFile runs before mergeAndDelete, so the merge happens with audio_cache.dat
            // already selected.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio48802_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingRunner = null;
        }
    };

    /**
     * Builds the two Runnables at construction, before any view exists. Both read their views
     * through fields when they run, so they only take effect once onCreate and the setters have
     * filled those fields.
     */
    public Audio48802()
    {
        super();

        blinker = new Blinker(new Runnable()
        {
            @Override
            public final void run()
            {
                // Does nothing until setCurrentTimeText has found the time view. Each tick applies
                // progressVisible and then flips it, so the elapsed time alternates between shown
                // and hidden.
                if (currentTimeView != null)
                {
                    if (progressVisible == true)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    progressVisible = !progressVisible;
                }
            }
        });

        // Moves the seek bar and the elapsed time to the service's position. It reposts itself
        // every 1000 ms only while the service reports playing, so the chain ends on pause or
        // stop, and the next updatePlaybackUi call starts a new one.
        progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();

                        // A position of -1 is shown as 0:00 instead of being formatted.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying() == true)
                        {
                            // Posts repeatedly if still playing
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /*
     * Base class abstract method implementations
     */

    @Override
    protected boolean isParentReachable()
    {
        // The check is delegated to the shared static ParentChecker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * See {@link AndromoActivity#getParentClassNamesArray()}.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * See {@link AndromoActivity#getActivityTypeForAnalytics()}.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * See {@link AndromoActivity#getActivityTitleForAnalytics()}.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio48802_activity_title);
    }

    /**
     * See {@link AndromoActivity#setContentView()}.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * See {@link AndromoActivity#isDetailActivity()}.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * See {@link AndromoActivity#isToolbarEnabled()}.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * See {@link AndromoActivity#getHandleCustomWindowColor()}.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Called when toolbar swatch is ready. Allows activity to update UI
     * with colors based on current custom background color.
     *
     * @param swatchRgb Light or dark swatch RGB color.
     * @param bgColor Background color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bgColor)
    {
        // Set toolbar background color
        if (swatchRgb != -1)
        {
            // A swatch of -1 skips this block, leaving the control bar's background as laid out.
            // The widget tints below are still recomputed from bgColor.
            toolbarColor = swatchRgb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Set colors for toolbar widgets and icons
        applyToolbarColors(bgColor);
    }

    /*
     * Overridden activity methods
     */

    /**
     * Called when activity is created. Used to get the layout resources
     * and to initialize the class.
     *
     * @param savedInstanceState Saved state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The receivers are registered on this local manager in onStart, so it has to exist before
        // the first onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio48802_activity_title);

        // Initializes views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub. Inflating it with NO_ID keeps the inflated root's
        // own id, and the stub is hidden when inflation returns null.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields cache the buttons for setPlayPauseVisible, which also looks them up itself if
        // they are still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this line and several handlers use the view
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (playlistIndexSaved == -1)
        {
            playlistIndexSaved = AppInfo.getAppId(this);
        }

        // True when a track-info dialog or a pending info fetch was saved. It then makes the
        // playlist load below use a max age of 0 instead of one day.
        boolean gettingTrackInfo;

        // Load saved instance state, if any
        if (savedInstanceState != null)
        {
            gettingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = gettingTrackInfo;

            lastTrackInfoHtml =
                savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");

            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");

            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");

            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");

            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is put back at once, so the bar shows it before the service
            // reconnects. updatePlaybackUi overwrites it only when it is the no_track placeholder
            // or the title view was dropped.
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Get the intent that was used to start this Activity
        Intent intent = getIntent();
        boolean fromNotification = false;

        // Intent extras are read only on first creation, so recreating the activity after rotation
        // does not start autoplay again.
        if (intent != null && savedInstanceState == null)
        {
            // Delays starting playback until
            // playlist is loaded
            autoPlayTrackIndex =
                intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification =
                intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Loads the playlist for this activity
        if (Audio48802_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio48802_track_types,
                    R.array.Audio48802_track_files);

            // Expandable playlists come from the manager asynchronously and appear when
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives; other playlists are built
            // synchronously from the track resource arrays. For example, a fresh start with no
            // dialog passes 86400000 ms, which is 24 hours.
            if (playlistExpandable == true)
            {
                needRefreshAction = true;

                // Loads the playlist file; a day old file is reloaded
                loadPlaylist(
                    (showingTrackInfo == false && gettingTrackInfo == false)
                    ? 86400000L
                    : 0L);
            }
            else
            {
                // Builds the playlist from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same folder as in expandPlaylist. onPrepareDialog prefixes asset paths with
                // playlist.folder.
                builder.folder = "Audio48802/playlist_11";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                    R.array.Audio48802_track_files,
                    R.array.Audio48802_track_titles,
                    R.array.Audio48802_track_descriptions,
                    R.array.Audio48802_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();

                // The built playlist is shown at once. Autoplay in refreshPlaylistView waits for
                // onServiceConnected if the service is not yet bound.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else // Playlist already loaded, no need to load again
        {
            // An earlier instance already started a load or expand, so no new request is sent; its
            // result reaches the receiver registered in onStart. After recreation both flags come
            // from the bundle, and only a fresh start recomputes them. If expansion is still
            // running, the spinner is requested, or deferred until the menu exists.
            if (savedInstanceState == null)
            {
                needRefreshAction =
                    playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio48802_track_types,
                        R.array.Audio48802_track_files);
            }

            // Checks if expanding task is still running
            if (Audio48802_PlaylistManager.isExpanding(this) == true)
            {
                // Shows progress animation when refresh menu item is ready.
                startRefreshAnimation();
            }
        }

        // Hook up volume to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Sets up the ad for the activity
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Saves the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the primary color from the toolbar theme.
        // onToolbarSwatchReady later calls it again with a real background color.
        applyToolbarColors(-1);
    }

    /**
     * Recomputes both tints and applies them. Play, pause, previous, next, the title and both
     * times get primaryColor; shuffle and repeat get secondaryColor. A bgColor of -1 means
     * primaryColor is read from the toolbar theme instead. updateShuffleIndicator and
     * updateRepeatIndicator can later retint the two mode buttons according to their mode.
     */
    private void applyToolbarColors(int bgColor)
    {
        if (bgColor == -1) // Get color from theme
        {
            int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentToolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, currentToolbarTheme));
            }
        }
        else
        {
            primaryColor = bgColor;
        }

        // secondaryColor starts equal to primaryColor and is derived from it only when a toolbar
        // theme exists.
        secondaryColor = primaryColor;

        // Adjusts secondary color based on the current toolbar
        int currentToolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentToolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, currentToolbarTheme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleControls = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleControls != null)
        {
            shuffleControls.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatControls = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatControls != null)
        {
            repeatControls.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Lowercases a fixed type and appends a suffix: Audio gives audio_event.
     */
    private static String getEventName()
    {
        String type = "Audio";

        return type.toLowerCase() + "_event";
    }

    /**
     * Called when activity is being started.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // If not already bound
        if (serviceBound == false && bindPending == false)
        {
            // Binds to the service. Starts the service if
            // it is not already running.
            bindPending = true;

            // bindPending was set just above, before binding, so another onStart does not bind
            // again before onServiceConnected arrives.
            Intent intent = new Intent("syvito.somaligabay.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Starts receiver that listens for broadcasts from the playback service
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls all three, so each start registers each receiver exactly once.
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Starts receiver that listens for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Starts receiver that listens for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio48802.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the first bind completes, audioService is null and this resets the controls to
        // the no-track state; onServiceConnected repaints them afterwards.
        updatePlaybackUi();
    }

    /**
     * Called when activity is restarted after having been in the stopped
     * state.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only manager-built playlists are refreshed after a stop. An EXPANDED status starts a new
        // expansion, a SAVED status reloads the file with a one-day max age, and any other status
        // keeps the current list.
        if (playlistExpandable == true)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio48802_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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
        // The first fully visible row is stored in this activity's own preferences, so
        // restoreListPosition can scroll back to it after a reload.
        super.onPause();

        // Saves list position, if any
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Called when ad for the activity is loaded and ready to be shown.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is saving or expanding.
        if (playlistExpandable == true && Audio48802_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylistToFile();
        }

        if (syncTask != null)
        {
            // cancel(true) interrupts the sync task, and its loop also checks isCancelled on each
            // item.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds from the audio service
        if (serviceBound == true)
        {
            // Unbinding does not null audioService; onDestroy does that. Clearing serviceBound and
            // bindPending lets the next onStart bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stops listening for broadcasts from PlaylistManager
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached title view and seek bar makes the next setTitleText and
        // updatePlaybackUi look them up again. A null trackTitleView also makes updatePlaybackUi
        // take the title from the service.
        trackTitleView = null;
        seekBar = null;

        // stopBlinking leaves the elapsed time visible, and stopRefreshAnimation also clears the
        // deferred spinner flag.
        stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a fetch that is still running and forgets its item. The service reference is
        // dropped before the base class finishes destruction.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state for the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones onCreate reads. The pending item is written only when
        // present, so onCreate reads null for it otherwise.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                pendingTrackInfoItem);
        }

        savedInstanceState.putString(
            "LastBad7Html",
            lastTrackInfoHtml);

        savedInstanceState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it shows and has a scroll
        // view. Otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollViewTemp = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewTemp != null)
            {
                trackInfoScrollY = scrollViewTemp.getScrollY();

                savedInstanceState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }

        savedInstanceState.putString(
            "TrackInfoTitle",
            trackInfoTitle);

        savedInstanceState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);

        savedInstanceState.putString(
            "TrackInfoArtist",
            trackInfoArtist);

        savedInstanceState.putString(
            "TrackInfoYear",
            trackInfoYear);

        savedInstanceState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);

        savedInstanceState.putString(
            "TrackInfoDescription",
            trackInfoDescription);

        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",
            startProgressWhenReady);

        savedInstanceState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);

        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);

        savedInstanceState.putString(
            "StatusText",
            statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts the playlist manager expanding the playlist.
     */
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the track resource arrays and save it as
        // Audio48802_playlist.json. The playlist set as current first carries the folder, load
        // mode, current modes and this class's name as id; the resource ids travel as extras. The
        // result arrives as PLAYLIST_EXPANDED or as an ERROR broadcast, and both stop the spinner
        // started here.
        Intent playlistIntent = new Intent(
            "syvito.somaligabay.Audio48802.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio48802_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.folder = "Audio48802/playlist_11";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();

        Audio48802_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48802_track_files);
        playlistIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48802_track_titles);
        playlistIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48802_track_descriptions);
        playlistIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48802_track_types);
        playlistIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48802_playlist.json");
        playlistIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshAnimation();
    }

    /**
     * Sets the playlist into the list view and starts pending auto play.
     */
    private void refreshPlaylistView()
    {
        // Creates the adapter on first use and afterwards swaps the playlist into it, then
        // restores the saved scroll position. Does nothing without a RecyclerView.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48802));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restores list position, if any
        restoreListPosition();

        // Auto-plays at this point
        if (playlist != null && audioService != null)
        {
            // Autoplay runs here only when the service is bound; otherwise onServiceConnected does
            // it. The track starts only if the service is stopped, or paused on a different
            // playlist, so a paused track of this playlist is not restarted and ongoing playback
            // is not interrupted. The index is cleared even when nothing starts.
            if (autoPlayTrackIndex >= 0)
            {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() == true || (audioService.isPaused() == true && playing == false))
                {
                    playIndex(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else
            {
                if (autoPlayPending == false)
                {
                    return;
                }

                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() == true || (audioService.isPaused() == true && playing == false))
                {
                    playIndex(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Called when user taps on a playlist item to start playback.
     *
     * @param index track index.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored. A valid click is logged as a Play analytics event after
        // playIndex.
        if (index < 0)
        {
            return;
        }

        playIndex(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio48802");
    }

    /**
     * Makes index the current track of this playlist. Then, if the adapter has an item at that
     * index and the service is bound, it gives the service this playlist and sends its play action
     * with TRACK_INDEX. The item comes from the adapter, so the adapter and the playlist must hold
     * the same list. With no adapter or no item, only the local index moves.
     */
    private void playIndex(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item;
        if (playlistAdapter != null)
        {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        else
        {
            item = null;
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass());

            // Starts the track at the specified index
            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Dropping the cached title view makes updatePlaybackUi take the new track's title
            // from the service.
            trackTitleView = null;

            // When the activity is not yet bound, the same intent is used to bind, and the UI
            // update is left to onServiceConnected.
            if (serviceBound == false)
            {
                bindPending = true;

                bindService(playIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * A preference file named for audio activities in general, unlike the per-activity
     * getPreferences file that holds the list position. It stores REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "syvito.somaligabay.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Preserves repeat mode to SharedPreferences so next time activity is loaded
     * it can be used to restore the repeat mode to playlist
     *
     * @param repeatMode to preserve
     * @param msg toast message or null
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // Applies the mode to the service and the playlist and updates the icon. It then stores
        // the constant's name, which getSavedRepeatMode turns back into a mode with valueOf.
        // commit writes synchronously before the toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Preserves shuffle mode to SharedPreferences so next time activity is loaded
     * it can be used to restore the shuffle mode to playlist
     *
     * @param shuffleMode to preserve
     * @param msg toast message or null
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        // Turning shuffle on reorders this playlist at once. Turning it off only records
        // SEQUENTIAL; neither list is reordered here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist queue = null;

        if (audioService != null)
        {
            queue = audioService.getPlaylist();
        }

        if (queue != null)
        {
            // The service's queue gets the mode too. When no activity playlist exists, a SHUFFLE
            // request always shuffles the queue.
            queue.shuffleMode = shuffleMode;

            // Shuffles the queue unless it duplicates the activity's playlist
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? queue.hasSameOrder(playlist) == false : true))
            {
                queue.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                    shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }

    /**
     * Saved preferences win. getSavedRepeatMode returns OFF whenever preferences exist, so the
     * playlist and service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        repeatMode = getSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else // Default special case
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. The saved value, defaulting to SEQUENTIAL, is used whenever
     * preferences exist.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode;

        shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else // Default special case
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The stored string comes from RepeatMode.name() in setRepeatMode. A stored string that is not
     * a constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The stored string comes from ShuffleMode.name() in setShuffleMode; valueOf throws for any
     * other text.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        int position;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, for example when a
     * single row is taller than the list. With a playlist it also stores the player state name and
     * the current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == -1)
            {
                // No position is completely visible
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", i);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Create the options menu for this activity.
     *
     * @param menu the menu to display the option items on.
     * @return Returns true to display the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is kept only when shareOnActionBar is set. The refresh item is kept when
        // needRefreshAction is set and is captured in refreshMenuItem, which the spinner methods
        // need. Otherwise the item is removed and the field nulled, so both spinner methods only
        // touch the deferred flag.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hides the share menu item unless it's shown on the action bar
        if (shareOnActionBar == true)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Adds the refresh menu item only if refresh action is needed
        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts the animation if this
            // is needed after a config change
            if (startProgressWhenReady == true)
            {
                // Replays a spinner request made before the menu existed, for example when
                // onCreate saw the manager still expanding.
                startRefreshAnimation();
            }
        }
        else // Removes the refresh menu item
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called just before the options menu is shown to the user.
     *
     * @param menu Options menu to prepare.
     * @return Returns true to display menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes each time the menu opens. Any
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        MenuItem shuffleModeMenuItem =
            menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null)
        {
            SubMenu fileMenu =
                shuffleModeMenuItem.getSubMenu();

            if (fileMenu != null)
            {
                MenuItem item = fileMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem =
            menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null)
        {
            SubMenu fileMenu =
                repeatModeMenuItem.getSubMenu();

            if (fileMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = fileMenu.findItem(itemId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with the no-current-track toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // Saving the position first lets refreshPlaylistView scroll back to it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio48802");

                handled = true;
                break;

            // Repeat entries count as handled only when a playlist exists; otherwise the base
            // class receives the selection.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;

            case R.id.share:
            {
                String shareString = "";

                // The share text is chosen in this order. First comes the service's now-playing
                // text plus a shareable uri, when the service has a track. Next comes the
                // playlist's current item through buildShareText. Last comes a listening_to
                // message with the app name. For example, text Song A and a shareable uri U give
                // the listening_to message for Song A, followed by a space and U.
                if (audioService != null && audioService.hasTrack() == true)
                {
                    String npText = audioService.getNowPlayingText();

                    if (npText != null && npText.length() > 0 &&
                        npText.equals(getString(R.string.no_track)) == false)
                    {
                        shareString = getString(
                            R.string.listening_to,
                            npText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri() == true)
                    {
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }

                        shareString += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareString = buildShareText(playlist.getCurrentItem());
                }

                String shareText = shareString.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getAppName(this, playlistIndexSaved))
                    : shareString;

                Intent myIntent = new Intent(Intent.ACTION_SEND);
                myIntent.setType("text/plain");
                myIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(myIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                break;
        }

        // Passes the menu select on to the parent class
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and isSamePlaylist says the service
     * plays it. The controls use this to choose between commanding the service and changing only
     * local state.
     */
    private boolean isPlayingThisQueue()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index)
    {
        // Each entry carries the playlist index as its item id and the action as its group id,
        // which onContextItemSelected reads back. An invalid index leaves the menu empty. Track
        // info is offered only when the item exists, and the ringtone entry also needs a phone
        // radio.
        if (playlist != null && playlist.isValidIndex(index) == true)
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(
                    ITEM_GROUP_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled == true && hasPhoneService() == true)
            {
                menu.add(
                    ITEM_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled == true)
            {
                menu.add(
                    ITEM_GROUP_NOTIFICATION, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled == true)
            {
                menu.add(
                    ITEM_GROUP_ALARM, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled == true)
            {
                menu.add(
                    ITEM_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the menu item that the user selects from a context menu.
     *
     * @param item The context menu item that was selected.
     *
     * @return Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the playlist index set in onCreateContextMenu, and the group id
        // carries the action.
        int index = item.getItemId();

        // An item id of -1 carries no playlist index, so the base class handles it.
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // showDialog leads to onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which starts the
            // fetch for pendingTrackInfoItem, so the item has to be set first.
            case ITEM_GROUP_INFO:
            {
                if (playlist != null)
                {
                    AudioItem infoItem = playlist.getItem(index);

                    if (infoItem != null)
                    {
                        pendingTrackInfoItem = infoItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            }
            case ITEM_GROUP_RINGTONE:
            {
                // A sound change needs two grants, in order. Write-settings comes first, through
                // the system screen if it is missing. Storage comes second, since setRingtone
                // needs it. The request type and index are stored, so onActivityResult can resume
                // the flow.
                if (this.ringtoneEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermission(
                            RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                    else // Asks user to grant permission
                    {
                        requestWriteSettingsPermission(
                            RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                }

                break;
            }
            case ITEM_GROUP_NOTIFICATION:
            {
                if (this.notificationEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermission(
                            NOTIFICATION_PERMISSIONS_REQUEST, index);
                    }
                    else // Asks user to grant permission
                    {
                        requestWriteSettingsPermission(
                            NOTIFICATION_PERMISSIONS_REQUEST, index);
                    }
                }

                break;
            }
            case ITEM_GROUP_ALARM:
            {
                if (this.alarmEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStoragePermission(
                            ALARM_PERMISSIONS_REQUEST, index);
                    }
                    else // Asks user to grant permission
                    {
                        requestWriteSettingsPermission(
                            ALARM_PERMISSIONS_REQUEST, index);
                    }
                }

                break;
            }
            // An empty share text falls back to the app name message. A missing item or playlist
            // shows an error toast and starts no share.
            case ITEM_GROUP_SHARE:
            {
                Intent intent = null;

                if (this.shareEnabled == true)
                {
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);

                        if (shareItem != null)
                        {
                            String shareString = buildShareText(shareItem);

                            if (shareString.length() == 0)
                            {
                                shareString = getString(
                                    R.string.listening_to,
                                    AppInfo.getAppName(this, playlistIndexSaved));
                            }

                            // Initiates the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareString);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }
            // Downloads the chosen track and then plays it. The PLAY intent carries the index,
            // player type, playlist id, manager action prefix, title and a PendingIntent for
            // loading the saved playlist file. It is wrapped as autoplayIntent for the cache
            // service. Live streams and items that are not downloadable are ignored.
            case ITEM_GROUP_PLAY_CACHED:
            {
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(index);

                    if (cacheItem != null && cacheItem.isDownloadable() == true &&
                        cacheItem.type.isLiveStream() == false)
                    {
                        int requestCode = RequestCodes.next();
                        Playlist currentTrackPlaylist = playlist;
                        String track = cacheItem.title;

                        // This intent starts the player after the audio caching
                        // service finishes caching the selected track.
                        Intent playIntent = new Intent(
                            "syvito.somaligabay.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra(
                            "syvito.somaligabay.extra.TRACK_INDEX", index);
                        playIntent.putExtra(
                            "syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (currentTrackPlaylist != null)
                        {
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID",
                                currentTrackPlaylist.id);
                        }
                        playIntent.putExtra(
                            "syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio48802_PlaylistManager.getActionPrefix());

                        if (track != null && track.isEmpty() == false)
                        {
                            playIntent.putExtra("syvito.somaligabay.extra.TITLE", track);
                        }

                        Intent playlistLoadIntent =
                            Audio48802_PlaylistManager.createLoadIntent(this, "Audio48802_playlist.json");
                        playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(
                            this, requestCode, playIntent, 0);

                        // A null PendingIntent shows an error toast, and nothing is downloaded or
                        // logged.
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent with the uri, the autoplay flag and the
                            // autoplay intent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(
                                    cacheItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent fetchIntent = new Intent(
                                    "syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);

                                fetchIntent.putExtra("syvito.somaligabay.extra.FROM_URI", cacheItem.uri);
                                fetchIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                fetchIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(fetchIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio48802");
                        }
                        else
                        {
                            Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }
            case ITEM_GROUP_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(index);

                    // Same eligibility as the cached play, but the download starts without
                    // autoplay.
                    if (cacheItem != null && cacheItem.isDownloadable() == true &&
                        cacheItem.type.isLiveStream() == false)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(cacheItem.uri);
                        }
                        else
                        {
                            Intent fetchIntent = new Intent(
                                "syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);

                            fetchIntent.putExtra("syvito.somaligabay.extra.FROM_URI", cacheItem.uri);
                            fetchIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);

                            startService(fetchIntent);
                        }
                    }
                }

                break;
            }
            case ITEM_GROUP_STOP_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one this selection does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(index);

                    if (cacheItem != null)
                    {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }

                break;
            }
            case ITEM_GROUP_STREAM:
            case ITEM_GROUP_PLAY:
            {
                // Plays the selected track
                playIndex(index);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48802");

                break;
            }
            case ITEM_GROUP_PAUSE:
            {
                // Pause and stop apply only to the row that is the current track of the queue the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                    playlist.isCurrentIndex(index) == true)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            }
            case ITEM_GROUP_STOP:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                    playlist.isCurrentIndex(index) == true)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }
            case ITEM_GROUP_RESET:
            {
                if (audioService != null && playlist != null)
                {
                    boolean refresh = false;

                    // For the current track of the playing queue, the service seeks to 0, and the
                    // cached progress is zeroed when the cache service is bound. For any other row
                    // only the cached progress is zeroed, and only with a bound cache service.
                    // Rows are redrawn only when something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) == true &&
                        playlist.isCurrentIndex(index) == true)
                    {
                        // Still playing this item
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                        }

                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUri(index), 0);
                        refresh = true;
                    }

                    if (refresh == true)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case ITEM_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(index);

                    if (cacheItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFile(cacheItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent(
                                "syvito.somaligabay.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", cacheItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Runs the storage step of a sound request. The type and index are stored first, so the dialog
     * callbacks and onRequestPermissionsResult can resume. With the permission missing, it shows
     * the rationale dialog when the platform asks for one, or else requests the permission
     * directly with the type as request code, and returns. When the permission is granted, it
     * calls setRingtone at once and clears the stored request.
     */
    private void requestStoragePermission(
        int permissionType, int playlistIndex)
    {
        permissionRequestType = permissionType;
        permissionRequestIndex = playlistIndex;

        // Checks if the WRITE_EXTERNAL_STORAGE permission is missing
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio48802.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestType);
                                    break;

                                default:
                                    permissionRequestType = -1;
                                    permissionRequestIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestType = -1;
                            permissionRequestIndex = -1;
                        }
                    }
                );
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                permissionType);
            return;
        }

        // Permission granted
        switch (permissionType)
        {
            // Maps each request code to a RingtoneManager type; any other code sets nothing.
            case RINGTONE_PERMISSIONS_REQUEST:
                setRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSIONS_REQUEST:
                setRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSIONS_REQUEST:
                setRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // by back or an outside tap goes to cancelListener.
        android.support.v7.app.AlertDialog.Builder builder =
            new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.yes, listener);

        builder.setNegativeButton(android.R.string.no, listener);

        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The request code names the sound type, and permissionRequestIndex names the track. An empty
     * grant array counts as denied. The stored request is cleared afterwards for every code,
     * including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    /**
     * Explains the need first. On yes, it opens the system write-settings screen for this package
     * with WRITE_SETTINGS_PERMISSIONS_ACTIVITY as the request code, and onActivityResult continues
     * the flow. On no or cancel, the stored request is cleared.
     */
    private void requestWriteSettingsPermission(
        int permissionType, int playlistIndex)
    {
        permissionRequestType = permissionType;
        permissionRequestIndex = playlistIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeSettingsIntent.setData(Uri.parse("package:syvito.somaligabay"));
                            startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSIONS_ACTIVITY);
                            break;

                        default:
                            permissionRequestType = -1;
                            permissionRequestIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestType = -1;
                    permissionRequestIndex = -1;
                }
            };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            listener,
            cancelListener);
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        // Below API 23, writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Receives fetched info, for example from the stream-info callback. The task and pending item
     * are cleared at once. The dialog switch is posted to mainHandler so it runs on the main
     * thread: the progress dialog is removed, the texts are filled, the scroll offset is reset and
     * the info dialog is shown.
     */
    void showTrackInfo(
        final AudioItem displayItem,
        final ShoutcastInfo metatrack)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(displayItem, metatrack);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(displayItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts. When the stream metadata is not the empty() instance, a non-empty
     * song title follows the item title after a blank line. A status block then lists, one per
     * line, the online state (a non-zero status reads as online), listeners, peak, maximum and
     * bitrate. Artist, album and year are always emptied, so those sections stay hidden; the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem displayItem, ShoutcastInfo metatrack)
    {
        if (metatrack != null && metatrack != ShoutcastInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            if (metatrack.getSongTitle().length() > 0)
            {
                trackInfoTitle = displayItem.title + newline + newline + metatrack.getSongTitle();
            }
            else
            {
                trackInfoTitle = displayItem.title;
            }

            trackInfoShoutcast =
                getString((metatrack.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, metatrack.currentListeners, metatrack.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, metatrack.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, metatrack.maxListeners) + newline +
                getString(R.string.metadata_bitrate, metatrack.bitrate);
        }
        else
        {
            trackInfoTitle = displayItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = displayItem.description;
    }

    /**
     * True for a non-null uri that differs from lastTrackInfoHtml; a null uri always gives false.
     */
    private boolean hasNewTrackInfo(String uri)
    {
        return uri != null &&
            uri.equals(lastTrackInfoHtml) == false;
    }

    /**
     * These are managed dialogs: each is created once and reused until removeDialog, and
     * onPrepareDialog refreshes it before every show. The info dialog's OK button and its cancel
     * both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView =
                    LayoutInflater.from(this).
                    inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.audio_track_info);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                d = builder.create();

                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog2 = new ProgressDialog(this);
                d = dialog2;

                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);

                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so a later showDialog creates and prepares a fresh one.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            default:
                d = super.onCreateDialog(id);
                break;
        }

        return d;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo == false || trackInfoView == null)
            {
                return;
            }

            // Each section below follows one rule: its heading, divider line and text are shown
            // when its text is non-empty, and set to GONE otherwise. The title is the exception
            // and falls back to track_has_no_title.
            TextView tempTv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tempTv != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    tempTv.setText(trackInfoTitle);
                }
                else
                {
                    tempTv.setText(getString(R.string.track_has_no_title));
                }
            }

            View tempView1 = trackInfoView.findViewById(R.id.artist_heading);
            View tempView2 = trackInfoView.findViewById(R.id.artist_line);
            TextView tempTv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.VISIBLE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.VISIBLE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setText(trackInfoArtist);
                    tempTv2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.GONE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.GONE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setVisibility(View.GONE);
                }
            }

            tempView1 = trackInfoView.findViewById(R.id.album_heading);
            tempView2 = trackInfoView.findViewById(R.id.album_line);
            tempTv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.VISIBLE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.VISIBLE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setText(trackInfoAlbum);
                    tempTv2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.GONE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.GONE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setVisibility(View.GONE);
                }
            }

            tempView1 = trackInfoView.findViewById(R.id.year_heading);
            tempView2 = trackInfoView.findViewById(R.id.year_line);
            tempTv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.VISIBLE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.VISIBLE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setText(trackInfoYear);
                    tempTv2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.GONE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.GONE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setVisibility(View.GONE);
                }
            }

            tempView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
            tempView2 = trackInfoView.findViewById(R.id.shoutcast_line);
            tempTv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.VISIBLE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.VISIBLE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setText(trackInfoShoutcast);
                    tempTv2.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.GONE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.GONE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setVisibility(View.GONE);
                }
            }

            tempView1 = trackInfoView.findViewById(R.id.description_heading);
            tempView2 = trackInfoView.findViewById(R.id.description_line);
            tempTv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.VISIBLE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.VISIBLE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setText(trackInfoDescription);
                    tempTv2.setVisibility(View.VISIBLE);

                    // Restores the previous scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted, so it runs after the new text has been laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (tempView1 != null)
                {
                    tempView1.setVisibility(View.GONE);
                }
                if (tempView2 != null)
                {
                    tempView2.setVisibility(View.GONE);
                }
                if (tempTv2 != null)
                {
                    tempTv2.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Starts the fetch for the item chosen in onContextItemSelected, or for the item
            // restored from the bundle.
            final AudioItem displayItem = pendingTrackInfoItem;

            // Without an item, the dialog is removed in a posted runnable that runs after
            // onPrepareDialog has returned.
            if (displayItem == null)
            {
                // Nothing to get info for, removes the dialog
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                return;
            }

            // Live streams get their metadata from the stream
            if (displayItem.type.isLiveStream() == true)
            {
                // Stream metadata is fetched only when hasNewTrackInfo is true for the uri;
                // otherwise the dialog is shown at once with empty metadata.
                if (hasNewTrackInfo(displayItem.uri) == true)
                {
                    pendingTrackInfoItem = displayItem;

                    StreamInfoTask.ResultCallback streamListener = new StreamInfoTask.ResultCallback()
                    {
                        @Override
                        public void onResult(ShoutcastInfo result)
                        {
                            showTrackInfo(displayItem, result);
                        }

                        @Override
                        public void onError(String html, int code)
                        {
                            // For error codes -3 and -1, the returned html is kept in
                            // lastTrackInfoHtml, which hasNewTrackInfo later compares stream uris
                            // against. Other codes leave it unchanged.
                            if (code == -3 || code == -1)
                            {
                                lastTrackInfoHtml = html;
                            }
                        }
                    };

                    StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{displayItem.uri});
                    return;
                }

                showTrackInfo(displayItem, ShoutcastInfo.empty());
                return;
            }

            pendingTrackInfoItem = displayItem;

            TrackInfoListener listener = new TrackInfoLoadedListener(this, displayItem);

            // Assets are read locally through a file descriptor; any other item that is not a live
            // stream is fetched remotely by its uri.
            if (displayItem.isAsset() == true)
            {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;

                try
                {
                    String fileUrl = displayItem.uri;
                    // For example, folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                    // empty folder, or a null playlist (still loading), uses the uri as is.
                    String folder = playlist != null ? playlist.folder : null;
                    String path = folder != null && "".equals(folder) == false
                        ? folder + "/" + fileUrl
                        : fileUrl;

                    // openFd throws IOException when the path cannot be opened from the assets,
                    // which leads to the cleanup below.
                    assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    return;
                }
                catch (IOException e)
                {
                    // On failure, both the task and the item are cleared and the progress dialog
                    // is removed in a posted runnable. No error toast is shown on this path.
                    e.printStackTrace();

                    trackInfoTask = null;
                    pendingTrackInfoItem = null;

                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                    return;
                }
            }

            // Remote items are fetched by their uri. The listener built above receives the result
            // for displayItem.
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[]{displayItem.uri});
        }
    }

    /**
     * Handles the result of the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // The result code is not used; canWriteSettings is checked again instead. If writing is
        // now allowed and a request is still stored, the flow continues with the storage step.
        // Otherwise the stored request is cleared.
        if (requestCode == WRITE_SETTINGS_PERMISSIONS_ACTIVITY)
        {
            if (canWriteSettings() == true)
            {
                if (permissionRequestType != -1 && permissionRequestIndex != -1)
                {
                    requestStoragePermission(
                        permissionRequestType, permissionRequestIndex);
                }
            }
            else
            {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device counts as having phone service unless the TelephonyManager reports PHONE_TYPE_NONE.
     * A missing manager also counts as a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and has an item, that the item is not a live stream, and for ringtones that a phone
     * radio exists. Each failed check shows its own toast. On success, SetRingtoneService receives
     * the item, the playlist folder and the RingtoneManager type; its broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type)
    {
        if (isStorageMounted() == false)
        {
            String ringtoneTypeName = getRingtoneTypeName(type);

            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName),
                Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                AudioItem trackItem = null;

                if (playlist.isValidIndex(trackIndex) == true)
                {
                    trackItem = playlist.getItem(trackIndex);
                }

                if (trackItem != null)
                {
                    if (trackItem.type.isLiveStream() == true)
                    {
                        String ringtoneTypeName = getRingtoneTypeName(type);

                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent downloadIntent = new Intent(this, SetRingtoneService.class);
                        downloadIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", trackItem);
                        downloadIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        downloadIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(downloadIntent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than alarm, ringtone and notification.
     * setRingtone only passes those three.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return typeName;
    }

    private static boolean isStorageMounted()
    {
        // Only MEDIA_MOUNTED counts; read-only storage counts as not mounted.
        return Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState());
    }

    /**
     * Builds the listening_to message for an item. With a title, any non-empty album, artist and
     * year are added in that order inside parentheses, separated by commas, and a shareable uri
     * follows after a space. For example, title T, album A, no artist and year Y give T (A, Y).
     * Without a title, only a non-empty uri is used; with neither, listening_to is formatted with
     * an empty string.
     */
    private String buildShareText(AudioItem item)
    {
        String shareItemText = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = item.album;
                String itemArtist = item.artist;
                String itemYear = item.year;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                hasArtist = (itemArtist != null && itemArtist.length() > 0);
                hasYear = (itemYear != null && itemYear.length() > 0);

                if (hasAlbum == true || hasArtist == true || hasYear == true)
                {
                    itemTitle += " (";

                    if (hasAlbum == true)
                    {
                        itemTitle += itemAlbum;

                        if (hasArtist == true)
                        {
                            itemTitle += ", " + itemArtist;
                        }

                        if (hasYear == true)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasArtist == true)
                    {
                        itemTitle += itemArtist;

                        if (hasYear == true)
                        {
                            itemTitle += ", " + itemYear;
                        }
                    }
                    else if (hasYear == true)
                    {
                        itemTitle += itemYear;
                    }

                    itemTitle += ")";
                }

                if (item.hasShareableUri() == true)
                {
                    if (itemTitle.length() > 0)
                    {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                shareItemText = itemTitle;
            }
            else
            {
                String itemUrl = item.uri;

                if (itemUrl != null && itemUrl.length() > 0)
                {
                    shareItemText = item.uri;
                }
            }
        }

        return getString(
            R.string.listening_to,
            shareItemText);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
                playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48802");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next ask the service when it plays this queue. Otherwise they only move
            // this playlist's current index and redraw the rows, without starting playback.
            // Without a playlist, an error toast is shown.
            if (isPlayingThisQueue() == true)
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisQueue() == true)
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change toasts its new
            // state.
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
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and each step
            // toasts its new state.
            switch (getRepeatMode())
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

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise it
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else // Flags animation to be started later
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always drops a deferred request, so a menu
     * built later does not start the spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and does nothing without one. When the service
     * plays this queue, the bar is enabled and sized to the track's duration, and position and
     * times come from the service. The title is refreshed only when no real title is showing, and
     * progressUpdater starts if playback is running. Otherwise every value is cleared to zero, the
     * title becomes no_track and the rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisQueue() == true)
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack() == true)
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView means onStop or playIndex dropped it, which forces the
                    // title to be taken from the service.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(
                            getString(R.string.no_track)) == true)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the SeekBar updater if it's playing
                    if (audioService.isPlaying() == true)
                    {
                        // Each call made while playing posts another updater, and that updater
                        // reposts itself every second until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags act: they seek the
                // service when it plays this queue, and update the elapsed time either way.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(
                            SeekBar bar, int progress, boolean fromUser)
                        {
                            if (fromUser && Audio48802.this.audioService != null)
                            {
                                if (Audio48802.this.isPlayingThisQueue() == true)
                                {
                                    Audio48802.this.audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar bar)
                        {
                            // Do nothing
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar bar)
                        {
                            // Do nothing
                        }
                    }
                );

                setPlayPauseVisible(audioService.isPlaying());
            }
            else // Clears all values
            {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                setPlayPauseVisible(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));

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
     * Asks the manager to read Audio48802_playlist.json, the same file that expandPlaylist and
     * savePlaylistToFile name. The answer comes back as broadcasts handled in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeInMilliSecs)
    {
        Intent intent = new Intent("syvito.somaligabay.Audio48802.PlaylistManager.action.LOAD", null,
            this, Audio48802_PlaylistManager.class);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48802_playlist.json");

        // Sets maximum age for the saved playlist file
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("syvito.somaligabay.Audio48802.PlaylistManager.action.SAVE", null,
            this, Audio48802_PlaylistManager.class);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48802_playlist.json");

        // The playlist to save goes through the manager's static holder before startService, not
        // as an intent extra.
        Audio48802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows pause and hides play only when playing is true and this queue is the one playing;
     * every other case shows play. For example, while the service plays another activity's
     * playlist, this screen still shows play.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean visible = playing && isPlayingThisQueue();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (visible == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (visible == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleControls = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleControls != null)
        {
            // SHUFFLE keeps the current drawable and only tints it with primaryColor. SEQUENTIAL
            // and any other mode set the shuffle icon tinted with secondaryColor.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleControls.setImageDrawable(
                        getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControls.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleControls.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleControls.setImageDrawable(
                        getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleControls.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatControls = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatControls != null)
        {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both
            // tinted with primaryColor. OFF and any other mode use the plain icon tinted with
            // secondaryColor.
            switch (mode)
            {
                case OFF:
                    repeatControls.setImageDrawable(
                        getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControls.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatControls.setImageDrawable(
                        getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatControls.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatControls.setImageDrawable(
                        getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControls.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatControls.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatControls.setImageDrawable(
                        getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatControls.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg)
    {
        // Toasts the current setting
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                // Creates the toast once and reuses it
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The time and title setters look up their view lazily and do nothing when the layout lacks
     * it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes even when no view exists, because the receivers, updatePlaybackUi and
     * onSaveInstanceState rely on it.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only once currentTimeView is known. The view is then forced visible, so stopping during
     * a hidden tick does not leave the time hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * False without a bound cache service or with a null or empty name. Otherwise it checks for a
     * file at the path the cache service gives for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null &&
            fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives the audio service the new playlist, keeping the current track
     * when the service is playing the same tracks.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without a service or a new playlist. When the service has no queue, the new
        // playlist is simply installed. When the queue equals this activity's playlist by
        // isEqualTo, only the player state is copied over. Otherwise, a queue from a different
        // playlist is kept and nothing changes, while a queue from the same playlist has its
        // playing track's index carried into the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist queue = audioService.getPlaylist();

            if (queue != null)
            {
                if (queue.isEqualTo(playlist) == false)
                {
                    if (queue.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    // The queue's index is kept when its item matches what the service plays.
                    // Otherwise the playing item is looked up in the new playlist, first as an
                    // item and then by uri. For example, if the queue index is 3 but the service's
                    // item sits at 5 in the new list, areSame fails and indexOf gives 5. An index
                    // of -1, or one outside the new list, leaves the new list's index unchanged.
                    int trackIndex = queue.getCurrentIndex();

                    if (trackIndex == -1 || AudioItem.areSame(queue.getItem(trackIndex), audioService.getCurrentItem()) == false)
                    {
                        // Finds the index using the item being played
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            trackIndex = newPlaylist.indexOf(item);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex) == true)
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist records the service's playback state, which saveListPosition
                // later stores as playerState.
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

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    /**
     * Removes dialog 3, which is DIALOG_GETTING_TRACK_INFO, and shows the unable_to_get_track_info
     * toast. Both steps touch the UI, so it has to run on the main thread, for example through
     * mainHandler.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Audio48802 owner;

        TrackInfoErrorRunnable(Audio48802 aOwner)
        {
            this.owner = aOwner;
        }
        @Override
        public final void run()
        {
            owner.removeDialog( 3 );
            Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
        }
    }
}
