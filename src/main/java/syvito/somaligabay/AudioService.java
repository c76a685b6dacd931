/*
 * Drives one MediaPlayer at a time through the states Stopped, Preparing, Playing and Paused.
 * Start commands call play, pause, stop or move the playlist cursor. prepare builds a new player
 * for every track, and the player's prepared, completion and error callbacks move the state on.
 * Every state change goes through setState, which broadcasts it and rebuilds the notification. The
 * static loadedPlaylists and instance fields, guarded by the class lock, let managers on other
 * threads deliver a list that a waiting PLAY needs. Remote tracks play from the cache service's
 * downloaded copy when one exists on disk; otherwise they stream from their URL.
 */
package syvito.somaligabay;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a started and bound service that plays the tracks of one playlist with a MediaPlayer.
 * Screens bind to it, hand it their playlist with setPlaylist and send the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS actions with startService; it reports every change as a local broadcast.
 * Everything but the two static hooks runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PLAY_ACTION = "syvito.somaligabay.audio.action.PLAY";
    private static final String PAUSE_ACTION = "syvito.somaligabay.audio.action.PAUSE";
    private static final String STOP_ACTION = "syvito.somaligabay.audio.action.STOP";
    private static final String NEXT_ACTION = "syvito.somaligabay.audio.action.NEXT";
    private static final String PREVIOUS_ACTION = "syvito.somaligabay.audio.action.PREVIOUS";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The same id is used for startForeground and notify, so pausing replaces the playing
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4711;

    /** Playlists loaded by the managers, by id, for a PLAY that names a list the service lacks. */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();

    /** The running instance, told about loads on the main thread. */
    private static AudioService instance;

    /** Position in ms from which the next PLAY starts the requested track. */
    public int startPosition;

    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    /**
     * Used as the notification title and returned by getNowPlayingText.
     */
    private String nowPlayingText = "";
    /**
     * Answers getRepeatMode only while no playlist is set.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /** A PLAY whose playlist is still being loaded by its manager. */
    private Intent pendingPlay;

    /**
     * Bound to the main looper so that work started by onPlaylistLoaded on a worker thread runs on
     * the main thread, where the rest of the service runs.
     */
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;

    /** The cache service, when it runs; it knows the downloaded copies of remote tracks. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of any other kind leaves cacheService null, and remote tracks then always
            // stream.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on getCachedPath returns null and remote tracks stream again.
            cacheService = null;
        }
    };

    /**
     * A manager has loaded p from its file. It is kept by id, and a PLAY that waits for it is
     * carried out. Called on the manager's worker thread.
     */
    public static void onPlaylistLoaded(Playlist p) {
        final AudioService service;
        // Storing the list and reading instance under one lock means a service created at the same
        // time either finds the list in the map or is the instance notified here.
        synchronized (AudioService.class) {
            loadedPlaylists.put(p.id, p);
            service = instance;
        }

        // With no service running, the list is only kept for a later PLAY.
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // playPending replays the waiting PLAY only if its own list is now loaded, so
                    // loading some other list does nothing.
                    service.playPending();
                }
            });
        }
    }

    /** source has been replaced by its expanded copy, which the screen hands over with setPlaylist. */
    public static synchronized void onPlaylistExpanded(Playlist source) {
        // Removed only if the stored list is still this very object, so a newer load under the
        // same id is not dropped.
        if (loadedPlaylists.get(source.id) == source) {
            loadedPlaylists.remove(source.id);
        }
    }

    private static synchronized Playlist getLoadedPlaylist(String id) {
        return loadedPlaylists.get(id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        synchronized (AudioService.class) {
            instance = this;
        }

        // Without BIND_AUTO_CREATE: the cache service is only asked while it runs anyway.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (PLAY_ACTION.equals(action)) {
            play(intent);
        } else if (PAUSE_ACTION.equals(action)) {
            pause();
        } else if (STOP_ACTION.equals(action)) {
            stop();
        } else if (NEXT_ACTION.equals(action)) {
            if (playlist != null) {
                // A MANUAL move, then playCurrent, which stops if the cursor has run off the list.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        } else if (PREVIOUS_ACTION.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }

        // The service is not recreated after the system kills it, so a pending play is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            // A newer instance that has already registered itself is left in place.
            if (instance == this) {
                instance = null;
            }
        }

        releasePlayer();
        stopForeground(true);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * A PLAY that names another playlist takes it from the loaded ones, or asks its manager to
     * load it and waits. Paused on the requested item, it resumes; otherwise the item starts.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra("syvito.somaligabay.extra.PLAYLIST_ID");
        // A PLAY without PLAYLIST_ID, or with the id of the current list, plays from the current
        // list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = getLoadedPlaylist(playlistId);
            if (loaded == null) {
                // Kept so that playPending can replay the whole request once the manager reports
                // the list.
                pendingPlay = intent;
                String title = intent.getStringExtra("syvito.somaligabay.extra.TITLE");
                if (title != null) {
                    // The screen shows the title while the list is loading, before any track state
                    // changes.
                    setNowPlayingText(title);
                }

                PendingIntent loadIntent = intent.getParcelableExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the wait, so no later load replays this
                        // PLAY.
                        pendingPlay = null;
                    }
                }
                return;
            }

            setPlaylist(loaded);
        }

        // Any earlier waiting PLAY is dropped, because this request replaces it.
        pendingPlay = null;
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        // A missing TRACK_INDEX becomes -1 and means the cursor's track; an index outside the list
        // becomes 0, so TRACK_INDEX 5 in a list of three plays the first track.
        int index = intent.getIntExtra("syvito.somaligabay.extra.TRACK_INDEX", -1);
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resumes only when paused on the same uri and type; any other case, including the same
        // track while Preparing, starts it again from scratch.
        if (state == PlaybackState.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(item);
        }
    }

    private void playPending() {
        if (pendingPlay != null) {
            String playlistId = pendingPlay.getStringExtra("syvito.somaligabay.extra.PLAYLIST_ID");
            // Checked here so that a PLAY whose list is still missing does not send its load
            // intent a second time.
            if (getLoadedPlaylist(playlistId) != null) {
                play(pendingPlay);
            }
        }
    }

    /** Plays the item at the playlist's cursor, or stops when the cursor has run off the list. */
    private void playCurrent() {
        // getCurrentItem gives null once a non-repeating list has moved past its end, and playback
        // then stops.
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            prepare(item);
        } else {
            stop();
        }
    }

    private void prepare(AudioItem item) {
        // The old player is released first, so that only one MediaPlayer ever exists.
        releasePlayer();
        currentItem = item;
        streaming = false;
        // TRACK_CHANGED goes out before the Preparing state, so a receiver can reset its track
        // display first.
        localBroadcastManager.sendBroadcast(broadcast("syvito.somaligabay.broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title != null ? item.title : "");
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = getCachedPath(item);
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // With folder "lessons" and uri "a.mp3", the asset path is "lessons/a.mp3"; with
                // no folder it is the uri alone.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has taken it.
                afd.close();
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
                // Only a network URL counts as streaming; assets and cached copies do not.
                streaming = true;
            }
            // Preparation runs in the background, and onPrepared or onError continues it.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onPlaybackError();
        }
    }

    /** The downloaded copy of a remote track, if the cache service has one on disk. */
    private String getCachedPath(AudioItem item) {
        if (cacheService != null && item.isDownloadable() && cacheService.isCached(item.uri)) {
            String path = cacheService.getFilePath(item.uri);
            // A copy deleted from disk falls back to streaming instead of failing.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }

        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The start position is used once and then cleared, so the next track starts at its
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }

        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The track ended: the playlist moves on under the repeat mode, and past its end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            // AUTOMATIC lets the playlist apply its repeat mode, for example staying on the same
            // track or wrapping to the first.
            playlist.next(Playlist.AdvanceReason.AUTOMATIC);
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    /** Stopped goes out before the error, so the screen's title keeps the error message. */
    private void onPlaybackError() {
        // stop broadcasts an empty now-playing text before the ERROR broadcast, so a receiver that
        // shows the error message keeps it.
        stop();
        Intent intent = broadcast("syvito.somaligabay.broadcast.ERROR");
        intent.putExtra("syvito.somaligabay.extra.ERROR_MESSAGE", getString(R.string.error_playing_track));
        localBroadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored, so the track starts playing when it is
        // ready.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Bound screens keep the service alive after stopSelf; it ends only when none are bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = broadcast("syvito.somaligabay.broadcast.STATE_CHANGED");
        intent.putExtra("syvito.somaligabay.extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 here.
        intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
        localBroadcastManager.sendBroadcast(intent);
        updateNotification();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT", text);
        localBroadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Foreground with a notification while a track plays, the notification kept while paused. */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            // Stopped leaves the foreground and removes the notification.
            stopForeground(true);
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and an existing channel is left as it is.
        if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(state == PlaybackState.Paused
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOnlyAlertOnce(true)
            .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.id != null) {
            // The playlist id is the class name of the screen that owns it.
            Intent intent = new Intent().setClassName(this, playlist.id);
            // Lets the screen tell that it was opened from the notification.
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP reuses the screen when it is already on top, instead of opening a second
            // copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        if (state == PlaybackState.Paused) {
            // Leaves the foreground but keeps the notification, then updates it in place under the
            // same id.
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } else {
            // Preparing and Playing both keep the service in the foreground.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        // Only the reference changes; the player, the current item and the state stay as they are,
        // and the repeat mode kept here is not copied onto the new list.
        playlist = p;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: duration, position and now-playing text are valid. */
    public boolean hasTrack() {
        // False while Preparing, because the player has no prepared source yet.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getDuration() {
        // -1 whenever there is no loaded track, including while Preparing.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek without a loaded track is dropped silently and sends no broadcast.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = broadcast("syvito.somaligabay.broadcast.POSITION_CHANGED");
            intent.putExtra("syvito.somaligabay.extra.SEEK_POSITION", ms);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /** The repeat mode lives on the playlist, whose next() applies it. */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        // Kept here as well, so that getRepeatMode still answers while no playlist is set.
        repeatMode = m;
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a PLAY may resume a saved position instead of startPosition; every caller turns it off. */
    public void setAutoResume(boolean on) {
        autoResume = on;
    }

    public String getPlayAction() {
        return PLAY_ACTION;
    }

    public String getPauseAction() {
        return PAUSE_ACTION;
    }

    public String getStopAction() {
        return STOP_ACTION;
    }

    public String getNextAction() {
        return NEXT_ACTION;
    }

    public String getPreviousAction() {
        return PREVIOUS_ACTION;
    }
}
