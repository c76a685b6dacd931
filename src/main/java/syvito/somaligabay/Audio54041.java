/*
 * Android activity screen that lists an audio playlist in a RecyclerView and controls a bound
 * AudioService that does the playing. onCreate either builds the playlist at once from four
 * parallel resource arrays or, when Playlist.isExpandable says so, asks the
 * Audio54041_PlaylistManager service to load a saved JSON copy or to expand the list; that result
 * comes back later through PlaylistManagerReceiver broadcasts. onStart binds the player through
 * playerConnection and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them, so the two must stay paired. Player broadcasts drive the track title, seek
 * bar, time labels and play/pause buttons, while shuffle and repeat modes are kept in
 * SharedPreferences and pushed to both this screen's playlist and the service's. A per-track
 * context menu leads to a track-info dialog, ringtone, notification and alarm setting behind
 * permission checks, sharing, and cache download actions.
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

public class Audio54041 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable hands
     * it this activity together with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string-array resource activity_000_classes, so the
        // list is changed in resources rather than here.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio54041_activity_title);
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Overridden with an empty body and no super call, so the base class's user-leave handling
     * does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before anything else because onStart, which runs after onCreate, registers all
        // three receivers through this manager and onStop unregisters them through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio54041_activity_title);

        // The music_controls stub is swapped for the music_controls layout; setInflatedId(-1)
        // passes View.NO_ID, so the inflated root keeps whatever id its own layout declares
        // instead of taking one from the stub, which onToolbarSwatchReady relies on when it looks
        // up music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The button fields start out null on a new instance, so this is the first lookup;
        // updatePlayPauseButtons repeats the same lazy lookup in case it runs before or after a
        // view reset.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        // Fixed size tells RecyclerView that adapter changes never alter the list's own size, so
        // notifyDataSetChanged calls elsewhere only rebind rows.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Becomes true when a track-info dialog was visible or its metadata fetch was still
        // pending at save time; it forces the playlist load below to use an age limit of zero.
        boolean gettingTrackInfo = false;

        // -1 is this field's unset marker; it is filled from AppInfo.getAppId and later handed to
        // AppInfo.getAppName whenever share text falls back to the app name.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppId(this);
        }

        // Each key read here must match the key written in onSaveInstanceState exactly; a misspelt
        // key silently yields null, false or zero.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = this.showingTrackInfo;
            // Restores the last HTML text kept by the stream-info error callback, so
            // isDifferentFromLastHtml compares against the same value after a rotation.
            this.lastHtmlResponse = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running when the screen was torn down;
            // onPrepareDialog restarts it when the progress dialog is shown again.
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the saved text back right away keeps the title visible before the player
            // service connects and refreshPlaybackUi runs.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // Carries over a refresh spinner request made before the menu existed;
            // onCreateOptionsMenu starts the animation when it sees this flag.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch; after recreation
        // savedInstanceState is non-null, so a rotation does not restart the requested track. -1
        // means no track was asked for.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        // refreshPlaylistAdapter and onServiceConnected start track 0 only while this flag is
        // true, and both clear it once they act.
        pendingAutoLoad = false;

        // When the manager is already loading or expanding, no second request is sent; the running
        // request's broadcast delivers the playlist to PlaylistManagerReceiver.
        if (Audio54041_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the expandability is computed here, and needRefreshAction mirrors
            // it so the refresh menu item appears only for expandable lists; after recreation both
            // values came from the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio54041_track_types, R.array.Audio54041_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load runs without it.
            if (Audio54041_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio54041_track_types, R.array.Audio54041_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit handed to the manager is 0 ms when a track-info dialog was showing
                // or pending at save time, and ONE_DAY (24 × 60 × 60 × 1000 = 86,400,000 ms)
                // otherwise.
                loadPlaylistWithMaxAge(showingTrackInfo || gettingTrackInfo ? 0L : ONE_DAY);
            } else {
                // For a non-expandable list the playlist is built synchronously from the files,
                // titles, descriptions and types arrays; the folder set here is later prefixed to
                // asset paths when track metadata is read.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio54041/playlist_2";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio54041_track_files, R.array.Audio54041_track_titles, R.array.Audio54041_track_descriptions, R.array.Audio54041_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                // this.playlist is still null at this point, so the modes come from the saved
                // preferences, with the service or fixed defaults as fallbacks.
                tracks.shuffleMode = getPlaybackOrder();
                tracks.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist assigns, so
                // both build paths give this screen's playlist the same id.
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take its colors from the toolbar theme rather than from a
        // given value.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color is read from the toolbar theme, and if the theme attribute
     * resolves to 0 the field keeps its previous value; any other argument becomes the primary
     * color directly. The secondary color is derived from the primary one through the theme,
     * falling back to the primary itself. Primary tints the transport buttons, title and time
     * labels; secondary tints the shuffle and repeat indicators in their idle state.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Starts equal to primary so the indicators still get a tint when no toolbar theme is set.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, theme);
            this.secondaryColor = ThemeUtils.getSecondaryColor(themeColor, this.primaryColor);
        }

        // The play control is declared as an ImageButton, and ImageButton extends ImageView, so
        // looking it up as an ImageView for tinting is valid.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.primaryColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            // Secondary marks the inactive indicator state; updateShuffleIndicator and
            // updateRepeatIndicator switch an indicator to the primary color when its mode is on.
            shuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }

    /**
     * The swatch color becomes the background of the music controls, unless it is -1, in which
     * case the background is left alone. The contrast color is then passed on as the primary tint;
     * a contrast of -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ml = (LinearLayout) findViewById(R.id.music_controls);
            if (ml != null) {
                ml.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(contrastColor);
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    static private String eventName() {
        return "Audio".toLowerCase() + "_event";
    }


    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made in preferences elsewhere
        // is picked up when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService because the connection callback arrives later;
        // together with serviceBound it stops a second bind while one is in progress or done.
        // onStop clears both so the next start binds again.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the AudioService if it is not already running; the START
            // action and player-type extra travel with the bind intent.
            Intent startIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so every start/stop pair registers each receiver exactly
        // once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        // The playlist manager reports a finished load, a load with no usable saved copy, a save,
        // a finished expansion, and errors; PlaylistManagerReceiver reacts to each action.
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Runs before the service has connected on a first start, so audioService is usually null
        // here and the controls show the no-track state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: if the manager reports EXPANDED the list is expanded again,
        // and if it reports SAVED the saved copy is reloaded with a one-day age limit; any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio54041_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(ONE_DAY);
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

        // Persists the scroll position and play state each time the screen loses focus, so
        // refreshPlaylistAdapter can restore the scroll later.
        saveListState();

        this.configRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved when the screen stops, except while the manager is already saving
        // or expanding; an expansion started by expandPlaylist saves by itself because of its
        // SAVE_AFTER_EXPANDING extra.
        if (this.playlistExpandable) {
            if (!Audio54041_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        // Passing true lets the running background work be interrupted, and the field is cleared
        // so no stale task remains.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Both flags are cleared here because unbinding does not invoke onServiceDisconnected, and
        // onStart binds again only when both are false.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and refreshPlaybackUi look them up again
        // after the screen comes back.
        this.titleView = null;
        this.seekBar = null;

        // Stops the paused-state blinking and collapses the refresh spinner so neither keeps
        // running while the screen is hidden.
        this.stopBlinking();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any running metadata fetch with interruption and drops the pending item and the
        // service reference before the base class tears the activity down.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending, because onCreate treats the mere presence of this
        // parcelable as a fetch to resume.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastHtmlResponse);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is stored and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist that only carries the folder, load mode, shuffle and repeat modes
     * and id, and hands it to the manager as the current playlist before starting the EXPAND
     * action. The intent carries the four resource array ids and the JSON file name;
     * PlaylistManagerReceiver later reads the outcome from getCurrentPlaylist when
     * PLAYLIST_EXPANDED arrives. The application context is used so the request does not hold this
     * activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio54041.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio54041_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio54041/playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Set before startService so the settings are already in place when the manager handles
        // the EXPAND request.
        Audio54041_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio54041_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio54041_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio54041_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio54041_track_types);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio54041_playlist.json");

        // Makes the manager write the expanded list to the JSON file, which is why onStop skips
        // its own save while an expansion is running.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long ONE_DAY = 86400000;

    /**
     * The adapter is created once and later only given the new playlist, after which the saved
     * scroll position is applied. If both a playlist and a service exist, a pending auto-play is
     * served: the requested track (or track 0 for pendingAutoLoad) starts only when the service is
     * stopped, or paused on a different playlist. Either way the request is consumed, so it never
     * fires twice.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // This activity is passed three times because it serves as the context, the item-click
            // listener and the context-menu listener.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio54041));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScrollPosition();


        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Example: with the service paused on this same playlist nothing starts, so the
                // user's paused position is kept; with it paused on another playlist, or stopped,
                // the requested track starts.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !current)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoLoad = false;
            } else if (this.pendingAutoLoad) {
                boolean current = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !current)) {
                    playTrackAt(0);
                }
                this.pendingAutoLoad = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackNumber) {

        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (trackNumber < 0) {
            return;
        }
        playTrackAt(trackNumber);
        eventName();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio54041");
    }

    /**
     * The playlist's current index is set first so the service receives a list already positioned
     * on the chosen track. Nothing is sent unless the adapter has an item at that index and a
     * service is connected; the service is given this playlist, start position 0 and no
     * auto-resume, then a play intent naming the track. Clearing titleView makes refreshPlaybackUi
     * rewrite the title, and the method binds if not yet bound or refreshes the controls
     * otherwise.
     */
    private void playTrackAt(int trackNumber) {

        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
        }

        AudioItem item = null;

        // recyclerView is dereferenced without a check, so this method may only run after onCreate
        // has set it.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(trackNumber) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;

            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackNumber);
            startService(playIntent);
            this.titleView = null;

            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Name of the SharedPreferences file holding shuffle and repeat modes; list scroll state lives
     * in a different file, the one returned by getPreferences.
     */
    private static final String PLAYER_PREFERENCES = "syvito.somaligabay.AudioActivity";

    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences(PLAYER_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, this screen's playlist, the indicator icon and the
     * preferences file; commit writes synchronously. A toast appears only for non-empty text, so
     * menu choices pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SAVED_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * This screen's playlist takes the new mode and is reshuffled when the mode is SHUFFLE. The
     * service's playlist also takes the mode, but is shuffled only when its order differs from
     * this screen's list or this screen has none. Example: after onServiceConnected has adopted
     * the service's playlist object, both references point to one list that was just shuffled,
     * hasSameOrder is true, and it is not shuffled a second time.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String toastText) {
        Playlist playlist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = playbackOrder;
            if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = playbackOrder;
            if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playbackOrder);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SAVED_KEY, playbackOrder.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The saved preference wins; because loadSavedRepeatMode returns OFF when the key is absent,
     * the playlist, service and OFF fallbacks are reached only when getPlayerPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order of precedence as getRepeatMode: saved preference, then this screen's playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = loadSavedPlaybackOrder();
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored text matches no constant, so
     * renaming a RepeatMode constant breaks reading values saved under the old name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_SAVED_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The same rule applies: a stored text that is not a ShuffleMode constant name makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_SAVED_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }
    /**
     * Activity.getPreferences uses a private file named after this activity class, so the scroll
     * index is kept per screen; with no saved value the list scrolls to position 0.
     */
    private void restoreListScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(LIST_INDEX_SAVED_KEY, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, and that case is stored as 0. The playlist's player state and current
     * index are written alongside when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int firstItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstItemIndex == -1) {
            firstItemIndex = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_SAVED_KEY, firstItemIndex);
                if (this.playlist != null) {
                    editor.putString(PLAY_STATE_SAVED_KEY, this.playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_SAVED_KEY, this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * The share item is kept only when shareMenuEnabled is true, otherwise removed. The refresh
     * item is kept and remembered only when needRefreshAction is set, and a spinner requested
     * before the menu existed is started now; without refresh support the field is cleared so
     * startRefreshAnimation falls back to the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (this.shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before each menu display, so the checked shuffle entry always reflects the current
        // mode: SEQUENTIAL checks "off", any other mode checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                // ONE_TRACK maps to the single entry, ALL_TRACKS to the all entry, and every other
                // mode, OFF included, to the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the item as handled here; anything left false is passed to the base class.
        // The shuffle cases leave it false, so after changing the order the item also reaches the
        // base class.
        boolean attached = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                attached = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it once the new list arrives.
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio54041");
                attached = true;
                break;
            // The repeat entries act only when a playlist exists; without one the item goes on to
            // the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    attached = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    attached = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    attached = true;
                }
                break;
            case R.id.share:
                // Text is built in order of preference: the service's now-playing text, with the
                // current item's URI appended after a space when the item has a shareable URI;
                // otherwise the text for this screen's current item from buildShareText; otherwise
                // a listening_to message with the app name. Example: now-playing "Song A" with
                // shareable URI u gives listening_to("Song A") + " " + u.
                String shareString = "";
                AudioItem audioItem;

                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared as if it were a
                    // song title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareString = getString(R.string.listening_to, nowPlaying);
                    }
                    audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareString.length() > 0) {
                            shareString += " ";
                        }
                        shareString += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    audioItem = this.playlist.getCurrentItem();
                    shareString = this.buildShareText(audioItem);
                }
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                startActivity(shareIntent);
                attached = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                attached = true;
                break;
        }
        if (!attached) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True whenever the service exists and holds the same playlist as this screen, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * The group id of each entry names the action and the item id carries the track number;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification sound,
     * 3 alarm sound and 4 share, each added only when its feature flag is on. An invalid index or
     * a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackNumber) {
        if (this.playlist != null && this.playlist.isValidIndex(trackNumber)) {
            AudioItem item = this.playlist.getItem(trackNumber);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices hasCellularService accepts as having a phone
            // radio.
            if (this.ringtoneEnabled && this.hasCellularService()) {
                contextMenu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track number put there by onCreateContextMenu; -1 means no track and
        // falls through to the base class.
        int trackNumber = item.getItemId();

        if (trackNumber != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean refreshList = false;
                AudioItem audioItem;
                // Groups 1–3 start the permission chain for setting a sound, 4 shares, 11
                // downloads and then plays, 12 downloads only, 13 cancels a download, 14 and 15
                // play, 16 pauses, 17 stops, 18 resets saved progress and 19 deletes the cached
                // file; other groups go to the base class.
                switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            // When the app may already write system settings the next step is the
                            // storage permission; otherwise the system write-settings screen is
                            // requested first, and onActivityResult resumes the chain from there.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionForSet(PERMISSION_SET_RINGTONE, trackNumber);
                            } else {
                                this.requestWriteSettingsPermission(PERMISSION_SET_RINGTONE, trackNumber);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionForSet(PERMISSION_SET_NOTIFICATION, trackNumber);
                            } else {
                                this.requestWriteSettingsPermission(PERMISSION_SET_NOTIFICATION, trackNumber);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionForSet(PERMISSION_SET_ALARM, trackNumber);
                            } else {
                                this.requestWriteSettingsPermission(PERMISSION_SET_ALARM, trackNumber);
                            }
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(trackNumber);
                                if (audioItem != null) {
                                    String shareText = this.buildShareText(audioItem);
                                    // buildShareText wraps its text in the listening_to resource,
                                    // so this fallback only applies when that formatted result is
                                    // empty.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackNumber);
                            // Only downloadable items that are not live streams can be cached;
                            // live streams cannot be downloaded as a file.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Two request codes are drawn so the play intent and the load
                                // intent become two distinct PendingIntents; with equal request
                                // codes and matching intents the system would return one shared
                                // PendingIntent.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackNumber);
                                serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                serviceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio54041_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                                }
                                Intent serviceLoadIntent = Audio54041_PlaylistManager.createLoadIntent(this, "Audio54041_playlist.json");
                                // Flags 0 return an existing matching PendingIntent unchanged, so
                                // distinct request codes are what keep this one separate.
                                PendingIntent loadIntent = PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        serviceLoadIntent,
                                        0
                                );
                                serviceIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                                PendingIntent httpIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                                if (httpIntent != null) {
                                    // A bound cache service is called directly; without it the
                                    // download is requested through startService, with the
                                    // autoplay PendingIntent attached so playback starts when the
                                    // file is ready.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.downloadFile(audioItem.uri, false, true, httpIntent);
                                    } else {
                                        intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                        intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", httpIntent);
                                        this.startService(intent);
                                    }
                                    eventName();
                                    this.getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio54041");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackNumber);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            audioItem = this.playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                        this.playTrackAt(trackNumber);
                        eventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio54041");
                        break;
                    case 15:
                        this.playTrackAt(trackNumber);
                        eventName();
                        this.getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio54041");
                        break;
                    case 16:
                        // Pause is sent only when the chosen track is the service's current track
                        // in this same playlist; for any other track the entry does nothing.
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            // For the playing track the player also seeks to 0 before the stored
                            // progress is reset; for other tracks only the cache service's stored
                            // progress is reset. The list is redrawn only when something changed.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackNumber)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUri(trackNumber), 0);
                                }
                                refreshList = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(trackNumber), 0);
                                refreshList = true;
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(trackNumber);
                            if (audioItem != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteFile(audioItem.uri);
                                } else {
                                    intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    this.startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(trackNumber);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            // Every handled group returns true, including ones whose conditions were not met and
            // did nothing.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The request code and track number are kept in fields because the permission callbacks only
     * report the request code. With storage permission already granted the sound is set at once;
     * otherwise a rationale dialog or the system prompt is shown and onRequestPermissionsResult
     * finishes the job. Request codes map to ringtone types 1→1, 2→2 and 3→4, for example
     * PERMISSION_SET_ALARM (3) becomes type 4.
     */
    private void requestStoragePermissionForSet(final int request, int trackNumber) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionExtra = trackNumber;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the request from the field, which equals the
                                        // parameter unless another request overwrote it while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Audio54041.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio54041.this.pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal or any other button clears both pending fields
                                        // so a later result cannot act on a stale request.
                                        Audio54041.this.pendingPermissionRequest = -1;
                                        Audio54041.this.pendingPermissionExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio54041.this.pendingPermissionRequest = -1;
                                Audio54041.this.pendingPermissionExtra = -1;
                            }
                        });
                // Returns so the permission request below is not also made while the rationale
                // dialog is open.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        switch (request) {
            case PERMISSION_SET_RINGTONE:
                this.startSetRingtoneService(trackNumber, 1);
                break;
            case PERMISSION_SET_NOTIFICATION:
                this.startSetRingtoneService(trackNumber, 2);
                break;
            case PERMISSION_SET_ALARM:
                this.startSetRingtoneService(trackNumber, 4);
                break;
        }
        // The request is finished, so both markers go back to -1, the "none pending" value.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE and
     * BUTTON_NEGATIVE ids; a separate listener covers back-press or outside-touch cancellation.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                // grantResults can be empty when the permission interaction was interrupted, so
                // its length is checked before index 0 is read. The track number comes from
                // pendingPermissionExtra, stored before the prompt.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionExtra, 1);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionExtra, 2);
                }
                break;
            case PERMISSION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingPermissionExtra, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, granted, denied or unrelated code, so each stored request
        // is used once at most.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * Stores the request and track, then asks the user before opening the system's write-settings
     * screen; onActivityResult receives code 50 when the user comes back and continues with the
     * storage permission step.
     */
    private void requestWriteSettingsPermission(final int request, int trackNumber) {
        this.pendingPermissionRequest = request;
        this.pendingPermissionExtra = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's package so the settings
                                // screen opens this app's toggle.
                                intent.setData(Uri.parse("package:syvito.somaligabay"));
                                Audio54041.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio54041.this.pendingPermissionRequest = -1;
                                Audio54041.this.pendingPermissionExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio54041.this.pendingPermissionRequest = -1;
                        Audio54041.this.pendingPermissionExtra = -1;
                    }
                });
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); earlier versions have no runtime
     * check, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Can be reached from a metadata callback, so the UI work is posted to the handler, which was
     * created on the main thread. The posted code closes the progress dialog, fills the display
     * fields, resets the dialog scroll to the top and opens the track-info dialog; the task and
     * pending item are cleared first so onDestroy and onSaveInstanceState no longer see a fetch in
     * progress.
     */
    void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.pendingTrackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio54041.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio54041.this.setTrackInfoFields(item, info);
                    Audio54041.this.trackInfoScrollY = 0;
                    Audio54041.this.showingTrackInfo = true;
                    Audio54041.this.showDialog(Audio54041.DIALOG_TRACK_INFO);

                    Audio54041.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfoFields(AudioItem item, ShoutcastInfo info) {
        // The comparison with ShoutcastInfo.empty() is by reference, and a null info also takes
        // the plain branch.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Radio" with stream song "Song" gives "Radio", two line
                // separators, then "Song"; an empty song title keeps just "Radio".
                this.trackInfoTitle = item.title + separator +
                        separator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text; the stream figures follow on separate
            // lines: current and unique listeners, peak, maximum and bitrate.
            this.trackInfoShoutcast = this.getString(info.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                    this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared, so those sections are hidden in the dialog unless
        // something else fills these fields before it is prepared.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * A null URL always yields false; otherwise true unless the URL equals the stored
     * lastHtmlResponse text.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return url != null && !url.equals(this.lastHtmlResponse);
    }

    /**
     * Managed dialog ids; they only need to differ from DIALOG_TRACK_INFO (2) and from any id the
     * base class uses.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Called once per id until removeDialog discards the dialog. The track-info view is kept in a
     * field because onPrepareDialog fills it and onSaveInstanceState reads its scroll offset; OK
     * and cancel both clear showingTrackInfo so a recreated screen does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        Audio54041.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio54041.this.showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            // Cancelling the progress dialog cancels the metadata task with interruption and
            // removes the dialog, so the next showDialog builds a fresh one; nothing happens when
            // no task is stored.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio54041.this.metadataTask != null) {
                            Audio54041.this.metadataTask.cancel(true);
                            Audio54041.this.metadataTask = null;
                            Audio54041.this.pendingTrackInfoItem = null;
                            Audio54041.this.removeDialog(Audio54041.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, which is why the fetch starts here and not in onCreateDialog. Live
     * streams use StreamInfoTask when the URL differs from the stored HTML text, or show the info
     * right away with empty stream data; other items use AssetInfoTask for bundled assets or
     * RemoteInfoTask for everything else.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId != DIALOG_TRACK_INFO) {
            if (dialogId == DIALOG_GETTING_TRACK_INFO) {
                final AudioItem item = this.pendingTrackInfoItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isDifferentFromLastHtml(item.uri)) {
                            this.pendingTrackInfoItem = item;
                            StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
                                @Override
                                public final void onResult(ShoutcastInfo info) {
                                    Audio54041.this.fetchTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String html, int code) {
                                    // Only error codes -3 and -1 store the returned HTML in
                                    // lastHtmlResponse.
                                    if (code == -3 || code == -1) {
                                        Audio54041.this.lastHtmlResponse = html;
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            this.metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            // Returns so the non-stream lookup below is not also started for a
                            // live stream.
                            return;
                        } else {
                            this.fetchTrackInfo(item, ShoutcastInfo.empty());
                            return;
                        }
                    }
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            new Audio54041_TrackInfoListener(Audio54041.this, item).onTrackInfo(info);
                        }
                    };
                    // A null playlist folder or an empty one means the URI is used as the asset
                    // path on its own.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.metadataTask = assetTask;
                        try {
                            String source = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "Audio54041/playlist_2" and URI "a.mp3" give the
                            // asset path "Audio54041/playlist_2/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + source : source;
                            // AssetManager.openFd throws an IOException when the path does not
                            // exist or the asset is stored compressed, and the catch below closes
                            // the dialog and shows an error.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                // The dialog is removed through a post because this code runs
                                // while the dialog is being prepared; removing it must wait until
                                // showDialog has finished.
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio54041.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio54041.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio54041.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio54041.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleTextView.setText(this.trackInfoTitle);
                } else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved scroll offset is applied after the description has
                        // been laid out; scrolling earlier would be clamped to the unmeasured
                        // height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio54041.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // When returning from the settings screen with permission now given and a request
                // still pending, the chain continues with the storage permission; if permission is
                // still missing the pending request is dropped. super is always called afterwards.
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionExtra != -1) {
                        this.requestStoragePermissionForSet(this.pendingPermissionRequest, this.pendingPermissionExtra);
                    }
                } else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionExtra = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * On connect the service object is read from ServiceBinder.serviceRef, the controls are
     * refreshed, and blinking starts when the service is paused on this playlist. The playlists
     * are then reconciled: an empty service receives this screen's list, while a service holding
     * the same playlist has its object adopted here so both share one list. Finally a pending
     * auto-play is served.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    Audio54041.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

                    Audio54041.this.serviceBound = true;

                    Audio54041.this.refreshPlaybackUi();

                    if (Audio54041.this.audioService != null && Audio54041.this.isCurrentPlaylistPlaying()
                            && Audio54041.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio54041.this.startBlinking();
                    }

                    if (Audio54041.this.playlist != null && Audio54041.this.audioService != null) {
                        Playlist playlist = Audio54041.this.audioService.getPlaylist();
                        // Example: a freshly created service with no playlist, or one of size 0,
                        // gets this screen's list, start position 0 and no auto-resume.
                        if (playlist == null || playlist.size() == 0) {
                            Audio54041.this.audioService.setPlaylist(Audio54041.this.playlist);
                            Audio54041.this.audioService.startPosition = 0;

                            Audio54041.this.audioService.setAutoResume(false);
                        } else {
                            if (Audio54041.this.playlist.isSamePlaylist(playlist)) {
                                // Adopting the service's own object keeps the current index and
                                // order in step without copying; the adapter is pointed at the
                                // same object.
                                Audio54041.this.playlist = playlist;
                                Audio54041.this.audioService.startPosition = 0;

                                Audio54041.this.audioService.setAutoResume(false);

                                PlaylistAdapter adapter = (PlaylistAdapter) Audio54041.this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(playlist);
                                }
                            }
                        }
                        // Auto-play is served here for when the playlist exists before the service
                        // connects, and in refreshPlaylistAdapter for the reverse order; both
                        // clear the request, so it plays once. Unlike refreshPlaylistAdapter, this
                        // path does not check whether the service is busy.
                        if (Audio54041.this.autoPlayTrack >= 0) {
                            Audio54041.this.playTrackAt(Audio54041.this.autoPlayTrack);
                            Audio54041.this.autoPlayTrack = -1;
                            Audio54041.this.pendingAutoLoad = false;
                        } else
                            if (Audio54041.this.pendingAutoLoad) {
                                Audio54041.this.playTrackAt(0);
                                Audio54041.this.pendingAutoLoad = false;
                            }
                    }
                    // The indicators are redrawn last because getRepeatMode and getPlaybackOrder
                    // may now consult the connected service.
                    Audio54041.this.updateModeIndicators();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // The system calls this when the service's process is lost, not on a normal
                    // unbind.
                    Audio54041.this.serviceBound = false;

                }
            };

    /**
     * When connected, the cache service is pointed at the "audio_cache.dat" file and told to merge
     * and delete "Audio54041_cache.dat"; on loss of the connection the bound flag and the metadata
     * loader are cleared.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    Audio54041.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    Audio54041.this.cacheBound = true;

                    Audio54041.this.audioCacheService.selectFile("audio_cache.dat");
                    Audio54041.this.audioCacheService.mergeAndDelete("Audio54041_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    Audio54041.this.cacheBound = false;
                    Audio54041.this.metadataLoader = null;
                }
            };

    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so only a device reporting
        // PHONE_TYPE_NONE is treated as lacking one.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void startSetRingtoneService(int trackNumber, int type) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and for type 1 only a phone radio; each failure shows its own toast, and
        // only a track passing all of them is sent to SetRingtoneService with its folder and type.
        if (isExternalStorageMounted()) {

            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(trackNumber) ? this.playlist.getItem(trackNumber) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!this.hasCellularService() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only types 1, 2 and 4 have names; any other value throws, so callers must pass one of those
     * three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A titled item becomes "title (artist, album, year)" using only the non-empty parts, then
     * gets its URI after a space when shareable. Example: title "T", artist "A", no album, year
     * "2001" gives "T (A, 2001)". An untitled item uses its URI alone, and a null item or an
     * untitled item with no URI yields empty text. The result is always wrapped in the
     * listening_to resource.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty in this branch, so a shareable item always ends up as
                // title, a space and the URI.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean resetPlayer;

            if ("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service's list
                // against the old playlist: the service is reset when it has no playlist or holds
                // the one this screen was showing.
                resetPlayer = (Audio54041.this.audioService != null && (Audio54041.this.audioService.getPlaylist() == null || Audio54041.this.audioService.getPlaylist().isSamePlaylist(Audio54041.this.playlist)));

                // Modes are read before the swap so any fallback uses the old playlist; the new
                // list then inherits them.
                Playlist.RepeatMode repeatMode = Audio54041.this.getRepeatMode();

                Playlist.ShuffleMode shuffleMode = Audio54041.this.getPlaybackOrder();

                Playlist playlist = Audio54041_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio54041.this.playlist = playlist;
                    Audio54041.this.playlist.repeatMode = repeatMode;
                    Audio54041.this.playlist.shuffleMode = shuffleMode;
                    // The loaded list is handed to the service, keeping its current track when the
                    // service holds the same playlist, before the adapter and indicators are
                    // refreshed.
                    Audio54041.this.syncServicePlaylist(Audio54041.this.playlist);
                    Audio54041.this.refreshPlaylistAdapter();

                    Audio54041.this.updateModeIndicators();

                    // Saves the loaded list back through the manager, which records it as current
                    // and writes the JSON file again.
                    Audio54041.this.savePlaylistToService();

                    if (resetPlayer) {
                        Audio54041.this.audioService.setPlaylist(Audio54041.this.playlist);
                        Audio54041.this.audioService.startPosition = 0;

                    }
                    Audio54041.this.refreshPlaybackUi();

                    if (Audio54041.this.audioService != null && Audio54041.this.isCurrentPlaylistPlaying()
                            && Audio54041.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio54041.this.startBlinking();
                    }
                }
            } else if ("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the list is built fresh through an expansion.
                Audio54041.this.expandPlaylist();
            } else if ("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering rule as for a load: the comparison must use the old playlist, so
                // it comes before the swap.
                resetPlayer = (Audio54041.this.audioService != null && (Audio54041.this.audioService.getPlaylist() == null || Audio54041.this.audioService.getPlaylist().isSamePlaylist(Audio54041.this.playlist)));

                Playlist.RepeatMode repeatMode = Audio54041.this.getRepeatMode();

                Playlist.ShuffleMode shuffleMode = Audio54041.this.getPlaybackOrder();

                Playlist playlist = Audio54041_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio54041.this.playlist = playlist;
                    Audio54041.this.playlist.repeatMode = repeatMode;
                    Audio54041.this.playlist.shuffleMode = shuffleMode;
                    Audio54041.this.syncServicePlaylist(Audio54041.this.playlist);

                    Audio54041.this.refreshPlaylistAdapter();

                    Audio54041.this.updateModeIndicators();

                    if (resetPlayer) {
                        Audio54041.this.audioService.setPlaylist(Audio54041.this.playlist);
                        Audio54041.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist came back.
                Audio54041.this.stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("syvito.somaligabay.Audio54041.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws when the status text is not a constant name; a
                    // missing extra is skipped by the null check. Only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio54041.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop, so a task left behind cannot post results to a stopped
     * screen.
     */
    private CacheUpdateTask cacheUpdateTask;

    // Brings the cache states of the playlist's tracks in line with the cached files and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, because both doInBackground and onPostExecute read
         * everything through it.
         */
        Audio54041 activity;

        /**
         * Runs on the main thread; the list is redrawn only when the background pass reported a
         * change and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean b = (Boolean)result;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every track of this screen's playlist. Retained cache entries whose file is gone,
         * or whose caching is not allowed, lose their retain mark; DOWNLOADED entries become
         * retained when the file exists or fall back to NONE. With a player service, QUEUED
         * entries are downloaded when the network allows, PLAYING or STREAMING entries that are
         * not the current track become STOPPED, and the current track's entry follows the player's
         * state. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] arrays) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean playing = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, current is AudioItem.empty() and
                    // playing is false, so the current-track branch below is skipped anyway.
                    AudioItem current = playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    for (int offset = 0; offset < count && !this.isCancelled(); ++offset) {
                        AudioItem offsetItem = this.activity.playlist.getItem(offset);
                        if (offsetItem == null) {
                            continue;
                        }
                        String url = offsetItem.uri;
                        boolean isCurrent = offsetItem.isSameTrack(current);
                        if (this.activity.audioCacheService.hasEntry(url)) {
                            CacheItem item = this.activity.audioCacheService.getItem(url);
                            if (item.retain) {
                                // Example: a retained entry whose file was deleted from storage
                                // loses its retain mark and counts as a change.
                                if (!(storageReady && this.activity.cachedFileExists(item.fileName))) {
                                    this.activity.audioCacheService.setRetain(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady && this.activity.cachedFileExists(item.fileName)) {
                                    this.activity.audioCacheService.setRetain(url, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued entries are downloaded only when the network allows it and
                            // the item is downloadable and not a live stream.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (offsetItem.isDownloadable() && !offsetItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(offsetItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry is set to STREAMING or PLAYING while the
                        // player runs, PAUSED while paused; a stopped player leaves the entry
                        // unchanged and does not count as a change.
                        if (playing && isCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the retained and downloaded entries are
                    // reconciled; entries needing no change are skipped before changed is set.
                    int count = this.activity.playlist.size();
                    for (int offset = 0; offset < count && !this.isCancelled(); ++offset) {
                        AudioItem offsetItem = this.activity.playlist.getItem(offset);
                        if (offsetItem == null) {
                            continue;
                        }
                        String url = offsetItem.uri;
                        if (this.activity.audioCacheService.hasEntry(url)) {
                            CacheItem item = this.activity.audioCacheService.getItem(url);
                            if (item.retain) {
                                if (storageReady && this.activity.cachedFileExists(item.fileName)) {
                                    continue;
                                }
                                this.activity.audioCacheService.setRetain(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReady && this.activity.cachedFileExists(item.fileName)) {
                                    this.activity.audioCacheService.setRetain(url, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String nowPlaying;
            int position;

            AudioService.PlaybackState state;

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // screen's playback does not drive these controls.
            if (!Audio54041.this.isCurrentPlaylistPlaying()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                // Enum.valueOf throws a NullPointerException when the STATE extra is missing, so
                // every STATE_CHANGED broadcast must carry it.
                state = AudioService.PlaybackState.valueOf(intent.getStringExtra("syvito.somaligabay.extra.STATE"));
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // While preparing, the title shows the service's now-playing text, the pause
                    // button replaces play, and the position resets to 0:00.
                    case Preparing:
                        if (Audio54041.this.audioService != null) {
                            Audio54041.this.setTrackTitle(Audio54041.this.audioService.getNowPlayingText());
                        }
                        Audio54041.this.updatePlayPauseButtons(true);
                        Audio54041.this.stopBlinking();
                        if (Audio54041.this.seekBar != null) {
                            Audio54041.this.seekBar.setProgress(0);
                        }
                        Audio54041.this.setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        Audio54041.this.resetSeekBar();
                        Audio54041.this.updatePlayPauseButtons(false);
                        Audio54041.this.stopBlinking();
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (Audio54041.this.statusText != null && !Audio54041.this.statusText.equals(getString(R.string.no_track))) {
                            Audio54041.this.setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi also restarts the once-per-second seek updater, which
                        // stops rescheduling itself whenever playback is not running.
                        Audio54041.this.refreshPlaybackUi();

                        Audio54041.this.updatePlayPauseButtons(true);
                        Audio54041.this.stopBlinking();
                        break;

                    case Paused:
                        Audio54041.this.updatePlayPauseButtons(false);
                        // Blinking the current-time label marks the paused state until playback
                        // resumes or stops.
                        Audio54041.this.startBlinking();
                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so rows can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = Audio54041.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio54041.this.seekBar != null) {
                    // The seek position is applied only while the seek bar is known; onStop clears
                    // that reference.
                    position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    Audio54041.this.seekBar.setProgress(position);
                    Audio54041.this.setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlaying = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. Otherwise, while the
                // service is stopped and the title shows something other than the placeholder, the
                // title is blanked instead of showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio54041.this.getString(R.string.no_track);
                } else {
                    if (Audio54041.this.audioService != null && Audio54041.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio54041.this.statusText != null && !Audio54041.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Audio54041.this.setTrackTitle(nowPlaying);

            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // The error message replaces the title so the user sees it; a null message leaves
                // the title alone.
                nowPlaying = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (nowPlaying != null) {
                    Audio54041.this.setTrackTitle(nowPlaying);
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON copy, passing the age limit in milliseconds; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent loadIntent = new Intent("syvito.somaligabay.Audio54041.PlaylistManager.action.LOAD", null, this, Audio54041_PlaylistManager.class);
        loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio54041_playlist.json");

        loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    private void savePlaylistToService() {
        Intent saveIntent = new Intent("syvito.somaligabay.Audio54041.PlaylistManager.action.SAVE", null, this, Audio54041_PlaylistManager.class);
        saveIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio54041_playlist.json");
        // The playlist is set as the manager's current one before the SAVE request starts, so the
        // request finds it in place.
        Audio54041_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playback is running on this screen's playlist; in every
        // other case the play button shows, so exactly one of the two is visible when both exist.
        boolean down = playing && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (down) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (down) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playbackOrder) {
        ImageButton imgShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgShuffle != null) {
            switch (playbackOrder) {
                // SHUFFLE keeps the current drawable and tints it with the primary color; every
                // other mode resets the drawable and uses the secondary color.
                case SHUFFLE:
                    imgShuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imgRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imgRepeat != null) {
            switch (repeatMode) {
                // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
                // the primary color; OFF uses the plain icon in the secondary color.
                case ONE_TRACK:
                    imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int normalColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imgRepeat.setColorFilter(normalColor);
                    imgRepeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imgRepeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both modes are re-read through the getters, so the icons match what the preferences and
     * fallbacks currently say.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaybackOrder());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands the given playlist to the player, keeping the track the player is on.
    private void syncServicePlaylist(Playlist playlist) {
        // Callers pass this.playlist, so the first check asks whether the service already holds an
        // equal list; if so only the player state is copied. A service list that is a different
        // playlist makes the method return without handing anything over. Otherwise the current
        // index is taken from the service when its item matches the player's current item, or else
        // searched in the new list by item and then by URI.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a cache service, a non-empty file name, and a file existing at the path
        // the cache service reports.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private Toast toast = null;

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is reused, so fast repeated taps replace the text instead of queueing
            // one toast after another.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands this screen's playlist to the service and asks for its current index, or
            // 0 without a playlist.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio54041");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next are sent to the service when it holds this playlist; otherwise
                // only this screen's list cursor moves and the rows are redrawn, and without a
                // playlist a long toast is shown.
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a
                // toast.
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, announcing each step in a
                // toast.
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
    }

    private void startRefreshAnimation() {
        // Before the menu exists the request is remembered in progressWhenReady, and
        // onCreateOptionsMenu starts the spinner later; with the item present it is expanded now
        // and the flag is cleared.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // With no service, or one playing another playlist, the controls fall back to a
            // disabled seek bar, zero times, the no_track title and no blinking.
            if (this.audioService == null || !this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress values are
                    // positions in the same units the service reports.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no text is set, or
                    // the placeholder shows, so a message already on screen such as an error is
                    // kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    // A position of -1 means the service has none yet, shown as 0:00.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the updater one second out; it keeps rescheduling itself for as
                        // long as the service reports playing.
                        this.seekBar.postDelayed(this.seekProgressUpdater, SEEK_UPDATE_DELAY);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when this playlist is the one
                                // loaded; programmatic progress updates from the updater or
                                // broadcasts pass fromUser false and are ignored.
                                if (fromUser && Audio54041.this.audioService != null) {
                                    if (Audio54041.this.isCurrentPlaylistPlaying()) {
                                        Audio54041.this.audioService.seekTo(progress);
                                    }
                                    Audio54041.this.setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            // Looks the seek bar up again when onStop has cleared the reference.
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even if no view exists, because onSaveInstanceState saves statusText
        // and other code compares against it.
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlinking() {
        // Visibility is restored only when the time view is known; without it the blinker is left
        // running.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Interval between seek-bar position updates, in milliseconds.
     */
    private static final long SEEK_UPDATE_DELAY = 1000;

    /**
     * serviceBound is set in onServiceConnected, serviceBinding as soon as a bind is requested;
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean configRetained;
    /**
     * Feature switches for the context menu and share menu entries; each entry is added only while
     * its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    private boolean blinkVisible = false;

    /**
     * pendingAutoLoad asks for track 0 once a playlist and service are ready; needRefreshAction
     * controls the refresh menu item; progressWhenReady remembers a spinner request until the menu
     * exists; playlistExpandable selects the manager-based load path.
     */
    private boolean pendingAutoLoad;
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * This screen's playlist; after onServiceConnected or a manager broadcast it can be the very
     * object the service holds.
     */
    private Playlist playlist;
    private MetadataLoader metadataLoader;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private PlayerType playerType = PlayerType.STREAM;

    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private String statusText;

    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
     * state for the next tick.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio54041.this.currentTimeView != null) {
                if (Audio54041.this.blinkVisible) {
                    Audio54041.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio54041.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio54041.this.blinkVisible = !Audio54041.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time label from the service and reschedules itself only while
     * playing, so a pause or stop ends the loop until refreshPlaybackUi restarts it. A position of
     * -1 is passed to setProgress, which clamps it to the minimum, and the label shows 0:00.
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio54041.this.audioService == null) {
                return;
            }
            if (Audio54041.this.seekBar != null) {
                int position = Audio54041.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio54041.this.seekBar.setProgress(position);
                    Audio54041.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio54041.this.seekBar.setProgress(position);
                    Audio54041.this.setCurrentTimeText("0:00");
                }

                if (Audio54041.this.audioService.isPlaying()) {
                    Audio54041.this.seekBar.postDelayed(Audio54041.this.seekProgressUpdater, SEEK_UPDATE_DELAY);
                }
            }
        }
    };

    /**
     * Text shown by the track-info dialog; filled by setTrackInfoFields and saved and restored
     * through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private View trackInfoView;

    private static final int DIALOG_TRACK_INFO = 2;

    TrackInfoTask metadataTask;

    /**
     * Volatile so a write from the stream-info callback is seen by the main thread that reads it.
     */
    volatile String lastHtmlResponse;
    AudioItem pendingTrackInfoItem;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * main thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 means unset; onCreate fills it from AppInfo.getAppId.
     */
    int themeColor = -1;
    private int swatchColor;
    /**
     * Starting tint values until applyThemeColors assigns the theme's colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Request codes for the runtime storage-permission prompt; they map to ringtone types 1, 2 and
     * 4 when the sound is set.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * Request code that onActivityResult matches when the user returns from the write-settings
     * screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Track to start automatically, taken from the launching intent; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * The permission request and track number waiting for a result; -1 in either means nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    /**
     * The list index is stored in the activity's own preferences file, the two mode keys in the
     * PLAYER_PREFERENCES file, and the player state and current track keys alongside the list
     * index.
     */
    private static final String LIST_INDEX_SAVED_KEY = "listIndex";
    private static final String REPEAT_MODE_SAVED_KEY = "REPEAT_MODE";
    private static final String PLAY_STATE_SAVED_KEY = "playerState";
    private static final String CURRENT_TRACK_SAVED_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_SAVED_KEY = "PLAYLIST_MODE";
}
