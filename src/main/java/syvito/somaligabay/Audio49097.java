/*
 * Shows one audio playlist in a RecyclerView, with a transport bar below it: play, pause,
 * previous, next, shuffle, repeat, a seek bar, time labels and a title. Playback runs in
 * AudioService. The activity binds to it in onStart, unbinds in onStop, and learns about state,
 * position, title and error changes through local broadcasts. The playlist is built directly from
 * resource arrays. When those arrays mark it as expandable, Audio49097_PlaylistManager loads or
 * expands it instead, and the result is handed over through the manager's static current playlist
 * plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Shuffle and repeat modes are stored in
 * shared preferences and copied into both the activity's playlist and the service's. Track-info
 * lookups run behind managed dialogs 3 (progress) and 2 (result), while ringtone, notification and
 * alarm requests pass through a write-settings and storage permission chain that ends in
 * SetRingtoneService.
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
import android.content.res.Resources;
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
 * bindPlaylistToList passes this instance as the adapter's context and as both adapter listeners,
 * so row taps arrive in onItemClick and row long-presses arrive in onCreateContextMenu; the
 * transport buttons arrive in onClick.
 */
public class Audio49097 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * A single static ParentChecker is shared by every instance of the activity; isParentReachable
     * asks it about the "material" key with this activity as context.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio49097_activity_title);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        // Parent class names come from the string array resource activity_000_classes, so changing
        // which screens count as parents means editing that array, not this method.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The local broadcast manager is fetched here, before onStart runs, because onStart
        // registers all three receivers through it and onStop unregisters them through the same
        // instance.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio49097_activity_title);

        // Inflate the layout for the music controls:
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is absent when the layout has already been inflated; inflate replaces the stub,
        // so a second findViewById for it returns null and this block is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing View.NO_ID keeps whatever ID the music_controls layout gives its own root
            // view, instead of reusing the stub's ID for it; onToolbarSwatchReady later looks that
            // root up by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are kept in fields because updatePlayButtons swaps their
        // visibility on every state change; the other buttons are only needed here to attach the
        // click listener.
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

        // playTrack, onClick and the receivers call recyclerView.getAdapter() without a null
        // check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks themeColor as unset; the value stored here is later passed to
        // AppInfo.getAppName when share text falls back to the app name.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppId(this);
        }

        boolean fromNotification = false;
        // A restored bundle sets fromNotification when the track-info dialog was open or a lookup
        // was pending, which makes the playlist load below use a zero maximum age instead of one
        // day.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoBundleKey);
            fromNotification = this.showingTrackInfo;
            this.lastPageHtml = savedInstanceState.getString(LastPageHtmlKey);
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoBundleKey);
            if (this.pendingTrackInfoItem != null) {
                fromNotification = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            this.trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            this.trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            this.trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            this.trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            this.trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            this.trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);
            this.statusText = savedInstanceState.getString(StatusText);
            // Putting the saved title straight back avoids showing an empty title until the
            // service connects and refreshPlaybackUi runs.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            this.needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            this.playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        }

        // Get the data from the intent:
        Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not replay the
        // track; -1 means no automatic playback, and the index is consumed in bindPlaylistToList
        // or onServiceConnected.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingPlaylistReload = false;

        // make sure the playlist is there
        if (!Audio49097_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is decided from the track types and files arrays
            // alone, before any playlist object exists.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio49097_track_types, R.array.Audio49097_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                if (!this.showingTrackInfo && !fromNotification) {
                    // 86400000 ms is 24 hours, so the manager is told to accept a saved playlist
                    // file no older than one day.
                    this.loadPlaylist(86400000L);
                }
                else {
                    // When track info was showing or pending, the load is requested with a zero
                    // maximum age instead of one day.
                    this.loadPlaylist(0L);
                }
            }
            else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays; its folder also prefixes asset paths in
                // onPrepareDialog and is passed to SetRingtoneService.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio49097/playlist_14";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio49097_track_files, R.array.Audio49097_track_titles,
                        R.array.Audio49097_track_descriptions, R.array.Audio49097_track_types);
                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                trackBuilder.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                trackBuilder.repeatMode = repeatMode;
                // Using the class name as identifier, to connect playlist and playlist manager
                trackBuilder.id = this.getClass().getName();

                this.playlist = trackBuilder.build();
                // audioService is still null here because binding starts in onStart, so
                // bindPlaylistToList only installs the adapter now; automatic playback is left for
                // onServiceConnected.
                bindPlaylistToList();
            }
        }
        else {
            // After recreation the restored playlistExpandable and needRefreshAction values are
            // kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio49097_track_types, R.array.Audio49097_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // The options menu may not exist yet, so startRefreshAnimation may only set
            // startProgressWhenReady, which onCreateOptionsMenu acts on later.
            if (Audio49097_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Make it possible to adjust the media volume using the hardware keys on the device:
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad:
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        final Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the primary tint from the toolbar theme instead of
        // from an explicit color.
        this.applyThemeColors(-1);
    }

    //region Theming
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resID != 0) {
                int textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resID));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary so it has a defined value even when the
        // toolbar theme lookup below finds nothing.
        secondaryColor = primaryColor;
        int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resID != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resID), primaryColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // -1 means no swatch color was found; the music controls background then keeps its
        // previous color, but the tint below is still applied.
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;

            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        // Tint the controls with the title color.
        applyThemeColors(titleColor);
    }
    //endregion

    //region List-related overrides: onRestart() and playlist loading/expanding
    private static String getEventName() {
        // Returns "audio_event"; toLowerCase turns "Audio" into "audio" before the suffix is
        // added.
        return "Audio".toLowerCase() + "_event";
    }

    //region Overridden lifecycle methods
    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start so a changed preference takes effect without
        // recreating the activity.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bindingInProgress stops a second bind while the first connection is still pending;
        // playTrack sets the same flag when it binds on its own.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            Intent serviceIntent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
            // The service is bound with an intent whose action is START and whose player type is
            // 0; BIND_AUTO_CREATE creates the service if it is not running.
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters it and clears
        // the field, so every start registers a new one exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            filter.addAction("syvito.somaligabay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point, so this call mostly shows the
        // disabled "no track" state; onServiceConnected calls it again once audioService is set.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status rebuilds the
        // playlist from the source, a SAVED status reloads the saved file with a one-day maximum
        // age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus managerStatus = Audio49097_PlaylistManager.getStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Scroll position, player state and current track are written to the activity's own
        // preferences on every pause, so restoreListPosition can bring the list back after any
        // interruption.
        this.saveListState();
        // retainingInstance is set only in onRetainCustomNonConfigurationInstance and cleared
        // again here.
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, since
        // expanding is started with SAVE_AFTER_EXPANDING and saves on its own.
        if (this.playlistExpandable && !Audio49097_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            // cancel(true) marks the task cancelled; doInBackground checks isCancelled before each
            // playlist item, and onPostExecute skips the list refresh once it is set.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both binding flags are cleared together so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }

        // All three receivers are unregistered while stopped, so service broadcasts sent in the
        // background do not touch the views; onStart registers new ones.
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The views are looked up again when needed.
        this.titleView = null;
        // With seekBar null, progressUpdater stops updating and stops posting itself, because it
        // only touches the seek bar and reschedules when the field is set.
        this.seekBar = null;

        // stopTitleBlink only acts when currentTimeView is known, and it leaves that view visible.
        this.stopTitleBlink();
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel anything that might still be going on:
        if (this.trackInfoTask != null) {
            // cancel(true) interrupts the running lookup; clearing pendingTrackInfoItem prevents
            // the progress dialog from starting another lookup.
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;

        // The service reference is dropped here; unbinding already happened in onStop.
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag records that the activity is being kept for a configuration change; the base
        // implementation supplies the object to retain.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; changing any value means state saved
     * under the old key is no longer found after recreation.
     */
    static final String GettingTrackInfoBundleKey = "GettingTrackInfo";
    static final String ShowingTrackInfoBundleKey = "ShowingTrackInfo";
    static final String TrackInfoTitleKey = "TrackInfoTitle";
    static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    static final String TrackInfoArtistKey = "TrackInfoArtist";
    static final String TrackInfoYearKey = "TrackInfoYear";
    static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    static final String LastPageHtmlKey = "LastBad7Html";
    static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    static final String StatusText = "StatusText";
    static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    static final String NeedRefreshAction = "NeedRefreshAction";
    static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved only when one exists; its presence in the bundle is what
        // onCreate uses to set fromNotification.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable(GettingTrackInfoBundleKey, this.pendingTrackInfoItem);
        }
        outState.putString(LastPageHtmlKey, this.lastPageHtml);
        outState.putBoolean(ShowingTrackInfoBundleKey, this.showingTrackInfo);
        // The dialog's scroll offset is written only while the info dialog is showing; otherwise
        // onCreate reads the default 0 and the dialog reopens at the top.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollYKey, this.trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitleKey, this.trackInfoTitle);
        outState.putString(TrackInfoAlbumKey, this.trackInfoAlbum);
        outState.putString(TrackInfoArtistKey, this.trackInfoArtist);
        outState.putString(TrackInfoYearKey, this.trackInfoYear);
        outState.putString(TrackInfoShoutcastKey, this.trackInfoShoutcast);
        outState.putString(TrackInfoDescriptionKey, this.trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, this.startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, this.needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, this.playlistExpandable);
        outState.putString(StatusText, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved values are already read back in onCreate, so nothing more is restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }
    //endregion

    //region Playlist and data downloading
    private void expandPlaylist() {
        // The intent targets the application context so the expansion service is not tied to this
        // activity instance.
        Intent intent = new Intent("syvito.somaligabay.Audio49097.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio49097_PlaylistManager.class);

        // An empty playlist with the same folder, id and current modes as the one built in
        // onCreate is created here. It is passed through the manager's static setCurrentPlaylist
        // before the service starts, because the service fills that object from the resource IDs
        // sent as extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio49097/playlist_14";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        // Using the class name as identifier, to connect playlist and playlist manager
        builder.id = this.getClass().getName();

        Playlist playlist = builder.build();
        Audio49097_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio49097_track_files);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio49097_track_titles);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio49097_track_descriptions);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio49097_track_types);
        // The file name must match the one used by loadPlaylist, savePlaylist and
        // createLoadIntent, since all of them read or write the same saved playlist.
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio49097_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The expanded playlist comes back as a PLAYLIST_EXPANDED broadcast, and the manager is
        // told to save it afterwards through SAVE_AFTER_EXPANDING.
        this.startService(intent);

        this.startRefreshAnimation();
    }

    private void bindPlaylistToList() {
        // Before onCreate has found the RecyclerView there is nothing to bind to, so the call does
        // nothing.
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context and both listeners;
        // later calls reuse it and only swap the playlist, so the adapter keeps its place in the
        // RecyclerView.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio49097));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // The saved scroll position is applied after every bind, so reloading or expanding the
        // playlist keeps the list where the user left it.
        this.restoreListPosition();

        // Automatic playback needs both the playlist and the service; when either is missing,
        // autoPlayTrackIndex and pendingPlaylistReload stay set for onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                // Go ahead and automatically play the current track index.
                boolean isPlaylistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist. For example, if the service is paused on this same playlist, nothing
                // restarts and the index is still discarded below.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistSame)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                // The index is cleared whether or not it played, so one AutoPlayTrack request can
                // start playback at most once.
                this.autoPlayTrackIndex = -1;
                this.pendingPlaylistReload = false;
            }
            else if (this.pendingPlaylistReload) {
                boolean isPlaylistSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistSame)) {
                    // Go ahead and automatically start playing.
                    this.playTrack(0);
                }
                this.pendingPlaylistReload = false;
            }
        }
    }
    //endregion

    //region ItemClickListener and ContextMenuListener implementations
    /**
     * Callback from PlaylistAdapter when the user taps a track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        // A negative index, such as -1 for a row without a position, is ignored.
        if (trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
    
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio49097");
    }

    private void playTrack(int trackIndex) {
        // The current index is set on the playlist even when the service is missing, so the tapped
        // row becomes current in the list either way.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
    
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item is taken from the adapter at the same index; with no adapter or no item nothing
        // is sent to the service.
        AudioItem trackToPlay = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (trackToPlay != null && this.audioService != null) {
            // The whole playlist is given to the service before the play command so that
            // TRACK_INDEX refers to this list.
            this.audioService.setPlaylist(this.playlist);
            // Every path that hands this playlist to the service resets startPosition to 0 and
            // turns auto-resume off before sending a command.
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);

            // The play action and the class come from the bound service, and the command goes
            // through startService so playback keeps running after unbinding.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView makes refreshPlaybackUi take the service's now-playing text,
            // because its title update runs whenever titleView is null.
            this.titleView = null;

            // When not bound yet, the same intent is used to bind, and onServiceConnected
            // refreshes the UI; when bound, the refresh happens right away.
            if (!this.serviceBound) {
                this.bindingInProgress = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.refreshPlaybackUi();
            }
        }
    }
    //endregion
    
    //region Playlist properties (shuffle mode, repeat mode, lastListIndex, ...)
    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in the shared file named
        // "syvito.somaligabay.AudioActivity", while the list position uses getPreferences, which
        // is private to this activity class.
        return this.getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service, to the activity's playlist, to the indicator and to
     * preferences; a missing service or playlist only skips that one copy.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String val = newMode.name();
                // The mode is stored by its enum name and read back with valueOf in
                // loadRepeatMode, so renaming a constant makes an old stored value unreadable.
                editor.putString(key, val);
                // commit writes synchronously, so a getRepeatMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        // A null or empty toast text, as the options menu passes, changes the mode silently.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (this.playlist != null) {
            // Only SHUFFLE reorders the playlist here; choosing SEQUENTIAL just sets the mode
            // field.
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Make sure the playlist is shuffled
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it is already in the same order
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(newMode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The key is PLAYLIST_MODE; loadShuffleMode reads the same key.
                String key = "PLAYLIST_MODE";
                String val = newMode.name();
                editor.putString(key, val);
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The fallbacks run only when loadRepeatMode returns null, which happens only without a
     * preferences object. A missing key already yields OFF through the default name, so on a fresh
     * install this returns OFF even if the service has another mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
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
     * Same scheme as getRepeatMode: a missing PLAYLIST_MODE key gives SEQUENTIAL, and the playlist
     * and service are asked only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        // valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
        // constant name.
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
        // constant name.
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
    }

    private void restoreListPosition() {
        // Reads listIndex from the activity's own preferences, with 0 for a first start, and
        // scrolls that row into view.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list or when one row is taller than the screen, and that is
            // stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        // The player state is stored by enum name next to the current track index.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Option menu implementation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Without shareMenuEnabled, the share item is removed from the menu, so R.id.share never
        // reaches onOptionsItemSelected.
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. Its reference is stored so
        // startRefreshAnimation can expand its action view, and a start requested before the menu
        // existed (startProgressWhenReady) is carried out now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument overload of the base class is called with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSub = shuffleMode.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" item.
                int menuID = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSub.findItem(menuID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSub = repeatMode.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                // OFF and any constant not listed in the switch check the "off" item.
                int menuID = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuID = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuID = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSub.findItem(menuID);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: // Go to current track
                // The "go to current track" item only shows a toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.refresh:
                // Reload the playlist from its source.
                this.saveListState();
                this.expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio49097");
                processed = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle cases leave processed false, so the item is also passed to
                // super.onOptionsItemSelected.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes on to the superclass.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.share: {
                String text = "";
                // When the service has a track, its now-playing text is used unless it equals the
                // no_track placeholder, and a shareable URI is added after a space. For example,
                // title "Song" with URI "song.mp3" gives listening_to filled with "Song", then "
                // song.mp3".
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (title != null && !title.equals(this.getString(R.string.no_track))) {
                            text = this.getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }

                // With nothing to name, the share text names the app.
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }
                // The send intent is started directly, without a chooser, as plain text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                
                this.startActivity(shareIntent);
                processed = true;
                break;
            }

            case R.id.stop:
                if (this.audioService != null) {
                    // The stop command goes through startService, with the action and class taken
                    // from the bound service.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                processed = true;
                break;
        }

        // Items not handled above, or handled with processed still false, go to the superclass.
        return (processed || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingCurrentPlaylist() {
        // Used as the gate for seek bar control, play/pause icons, previous/next routing and every
        // AudioServiceReceiver broadcast: true only when the service is bound and holds the same
        // playlist as the activity.
        return (this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }
    //endregion

    //region Context Menu item click handler
    /**
     * Callback from PlaylistAdapter when creating the context menu for a track.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Each menu item uses the track index as its item ID and the action as its group ID, which
        // is how onContextItemSelected gets both back; an invalid index adds nothing.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem trackToPlay = this.playlist.getItem(trackIndex);
            if (trackToPlay != null) {
                contextMenu.setHeaderTitle(trackToPlay.title);
                contextMenu.add(MENUGROUP_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setSystemSound refuses a ringtone
            // on a device without a phone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(MENUGROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(MENUGROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(MENUGROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(MENUGROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        // The item ID holds the track index set in onCreateContextMenu; -1 goes straight to the
        // superclass.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENUGROUP_INFO:
                    if (this.playlist != null) {
                        AudioItem trackInfoItem = this.playlist.getItem(index);
                        if (trackInfoItem != null) {
                            this.pendingTrackInfoItem = trackInfoItem;
                            // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup
                            // for pendingTrackInfoItem when the dialog is shown.
                            this.showDialog(3);
                        }
                    }
                    break;

                case MENUGROUP_RINGTONE:
                    if (this.ringtoneEnabled) {
                        // Set the selected item as the current ringtone.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(REQUEST_SET_RINGTONE, index);
                        }
                        else {
                            this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                        }
                    }
                    break;

                case MENUGROUP_NOTIFICATION:
                    if (this.notificationSoundEnabled) {
                        // Set the selected item as the current notification sound.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                        else  {
                            this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;

                case MENUGROUP_ALARM:
                    if (this.alarmSoundEnabled) {
                        // Set the selected item as the current alarm sound.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                        else  {
                            this.requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                        }
                    }
                    break;

                case MENUGROUP_SHARE:
                    if (this.shareEnabled) {
                        // Create an intent to share it:
                        Intent shareIntent = null;

                        // A missing item or a missing playlist shows a toast instead of a share
                        // intent.
                        if (this.playlist != null) {
                            AudioItem trackToShare = this.playlist.getItem(index);
                            if (trackToShare != null) {
                                String text = this.buildShareText(trackToShare);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;

                case MENUGROUP_PLAY:
                    // Download the track through the cache service and start playing it once the download is done.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Only downloadable items that are not live streams can be fetched into
                        // the cache before playing.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). With flags 0, a PendingIntent with the same
                            // component, action and request code would match an existing one and
                            // keep the old extras.
                            int playRequestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // The intent that starts playback in the AudioService:
                            Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The playlist ID, the manager's action prefix and a load
                            // PendingIntent for the saved playlist file travel with the play
                            // command. These pieces are everything the play command carries for
                            // its playlist; no Playlist object goes with it.
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio49097_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio49097_PlaylistManager.createLoadIntent(this, "Audio49097_playlist.json");
                            playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download, with AUTOPLAY and the play PendingIntent, is requested
                                // through an intent to AudioCacheService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio49097");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case MENUGROUP_DOWNLOAD:
                    // Inform the audio cache to download the specified URI at the given index.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same as the play-after-download case, but without autoplay and
                            // without a play intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                case MENUGROUP_CANCEL_DOWNLOAD:
                    // Inform the audio cache to cancel the download of the specified URI.
                    if (this.playlist != null) {
                        // Cancelling needs a bound cache service; unlike download and delete,
                        // there is no intent fallback.
                        if (this.audioCacheService != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case MENUGROUP_PLAY_AND_CACHE_LOCALLY:
                case MENUGROUP_PLAY_BUT_NO_CACHE_LOCALLY:
                    // Both play groups call playTrack the same way; the cache choice in the group
                    // name makes no difference here.
                    this.playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio49097");
                    break;

                case MENUGROUP_PAUSE:
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service holds; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()));
                        }
                    }
                    break;

                case MENUGROUP_STOP:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if (this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()));
                        }
                    }
                    break;

                case MENUGROUP_RESET:
                    // Reset the progress for the index.
                    if (this.audioService != null && this.playlist != null) {
                        // For the track now playing, playback is moved to 0 and the cached
                        // progress is cleared. For any other track only the cached progress is
                        // cleared, which requires a bound cache service.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                            }
                            processed = true;
                        }
                        else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(index), 0);
                            processed = true;
                        }
                        // The list is redrawn only when a reset actually happened, so the row can
                        // show its new progress.
                        if (processed) {
                            // Just so the row will (possibly) get reloaded:
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENUGROUP_DELETE_FROM_CACHE:
                    // Delete the cache entry.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent carries the URI to AudioCacheService.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are returned to the superclass right away, without the
                    // processed result below.
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when its conditions made it do nothing.
            processed = true;
            return processed;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The request code and track index are kept across the asynchronous dialogs, permission
     * prompts and the settings screen; -1 in both means no request is pending, and every ending
     * path resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    private void requestStoragePermission(int request, int index) {
        // The pending values are stored before any dialog, because the dialog callbacks and
        // onRequestPermissionsResult read the fields, not the arguments.
        this.pendingPermissionRequest = request;
        this.pendingPermissionIndex = index;

        // Check if we have write permission
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A missing storage permission is requested with the REQUEST_SET_* value as request code,
        // so onRequestPermissionsResult can tell which sound to set.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a yes/no dialog comes first and
            // the system prompt follows only after yes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio49097.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                    break;

                                // No, or any other button, ends the request.
                                default:
                                    // No permission possible:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(Audio49097.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else {
            // With the permission already granted, the request code is mapped to a RingtoneManager
            // type. For example, request 3 maps to TYPE_ALARM, whose value differs from 3, so the
            // two numbering schemes must not be mixed.
            switch (request) {
                case REQUEST_SET_RINGTONE:
                    this.setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION_SOUND:
                    this.setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM_SOUND:
                    this.setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the "which" value; the cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // An empty result array is treated as a denial, and the sound is not set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The track index comes from the field set before the prompt, since the
                    // permission result carries only the request code.
                    this.setSystemSound(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setSystemSound(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * The sound parameter is a REQUEST_SET_* code, stored so onActivityResult can resume the same
     * request after the settings screen.
     */
    private void requestWriteSettingsPermission(int sound, int index) {
        this.pendingPermissionRequest = sound;
        this.pendingPermissionIndex = index;

        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The settings screen is opened for this package and returns to
                            // onActivityResult with REQUEST_GO_TO_WRITE_SETTINGS.
                            Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            goToSettings.setData(Uri.parse("package:syvito.somaligabay"));
                            Audio49097.this.startActivityForResult(goToSettings, REQUEST_GO_TO_WRITE_SETTINGS);
                            break;

                        default:
                            // No permission possible:
                            pendingPermissionRequest = -1;
                            pendingPermissionIndex = -1;
                    }

                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 there is no runtime write-settings check, so the setting counts as
        // writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The task and pending item are cleared first, so onSaveInstanceState stops saving a
        // finished lookup.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        // Lookup callbacks may arrive off the UI thread, so the dialog work is posted to the
        // handler created with the activity.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so the next lookup builds a new one.
                    removeDialog(3);
                    // The comparison with ShoutcastInfo.empty() is by reference, so only that
                    // shared instance counts as "no stream info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        final String crlf = System.getProperty("line.separator");
                        // A non-empty song title is put under the item title with a blank line
                        // between them; for example, "Radio" and "Tune" give "Radio", an empty
                        // line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Listener figures only appear when info is non-null and not the
                        // ShoutcastInfo.empty() instance. Otherwise this section stays empty, and
                        // onPrepareDialog hides it.
                        trackInfoShoutcast =
                           getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                     crlf +
                                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                     crlf +
                                     getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                     crlf +
                                     getString(R.string.metadata_max_listeners, info.maxListeners) +
                                     crlf +
                                     getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so their sections are hidden; only
                    // title, stream figures and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;


                    // Each new result opens at the top, and showingTrackInfo lets onPrepareDialog
                    // fill dialog 2 and lets onSaveInstanceState keep it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTextChanged(item.uri);
                }
            });
        }
    }

    private boolean isTextChanged(String newText) {
        // Returns true only for a non-null text that differs from lastPageHtml; null gives false,
        // so a live stream with a null URI gets the empty-info dialog without a lookup.
        boolean changed = (newText != null && !newText.equals(this.lastPageHtml));
        return changed;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                AlertDialog alert = builder1
                       .setTitle(R.string.audio_track_info)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int which) {
                               // Both closing paths clear showingTrackInfo, so the dialog is not
                               // reopened after recreation.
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
                dialog = alert;
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running lookup and discards the dialog; with no task running,
                // cancelling only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and its view exists;
            // otherwise its fields keep whatever they showed before.
            if (!this.showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleTextView.setText(this.trackInfoTitle);
                } else {
                    titleTextView.setText(this.getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, stream info and description each have a heading, a divider and
            // a text view. All three are shown only when the value is non-empty and hidden with
            // GONE otherwise, so empty sections take no space.
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(this.trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(this.trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(this.trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(this.trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(this.trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted Runnable because the ScrollView has
                    // no measured content until after layout; it is restored only when a
                    // description is present.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Start fetching the track info for the pending item.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams go through StreamInfoTask; other items through
                // TrackInfoDialogListener, which receives the TrackInfo result.
                if (item.type.isLiveStream()) {
                    // When the URI equals lastPageHtml, no request is made and the empty-info
                    // dialog opens at once.
                    if (this.isTextChanged(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        StreamInfoTask.ResultCallback liveCallback = new StreamInfoTask.ResultCallback() {
                            @Override
                            public final void onResult(ShoutcastInfo trackinfo) {
                                showTrackInfo(item, trackinfo);
                            }

                            @Override
                            public final void onError(String html, int code) {
                                // Only error codes -3 and -1 store the received html in
                                // lastPageHtml; other codes change nothing.
                                if (code == -3 || code == -1) {
                                    lastPageHtml = html;
                                }
                            }
                        };
                        StreamInfoTask dataSource = new StreamInfoTask(liveCallback);
                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        this.trackInfoTask = dataSource;
                        dataSource.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.pendingTrackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo trackinfo) {
                            new TrackInfoDialogListener(Audio49097.this, item).onTrackInfo(trackinfo);
                        }
                    };

                    // Asset paths are built from the playlist folder. For example, folder
                    // "Audio49097/playlist_14" and url "a.mp3" give
                    // "Audio49097/playlist_14/a.mp3". A null or empty folder uses the url as is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetUrl = item.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            String assetPath = (assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetUrl : assetUrl);
                            // openFd fails for an asset that is missing or cannot be opened as a
                            // descriptor, and that IOException leads to the fallback below.
                            AssetFileDescriptor pfd = this.getAssets().openFd(assetPath);
                            assetTask.execute(pfd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            // On failure the task and pending item are cleared and the empty-info
                            // dialog replaces the progress dialog.
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither assets nor live streams are looked up through
                        // their URI with RemoteInfoTask.
                        RemoteInfoTask streamTask = new RemoteInfoTask(callback);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_GO_TO_WRITE_SETTINGS:
                // Returning from the settings screen without the permission ends the request.
                if (!this.canWriteSettings()) {
                    // Didn't get the permission. Reset the pending permission request.
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionIndex = -1;
                    break;
                }
                // With WRITE_SETTINGS granted, the storage step runs with the remembered request
                // and index; both must still be set.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionIndex);
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        if (tm == null) {
            // Assume that it is a phone...
            hasTelephony = true;
        }
        else {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
            else {
                hasTelephony = true;
            }
        }
        return hasTelephony;
    }
    
    /**
     * Sets the track at the given index as a system sound.
     * @param index index of the track in the playlist
     * @param type One of: 1 = ringtone, 2 = notification sound, 4 = alarm sound
     */
    private void setSystemSound(int index, int type) {
        // The sound file needs mounted external storage; any other storage state shows a toast
        // naming the sound type.
        boolean externalStorageAvailable = isExternalStorageMounted();
        if (externalStorageAvailable) {
            AudioItem itemToSet = null;
            // A null playlist shows error_no_playlist; an invalid index leaves itemToSet null and
            // shows error_could_not_get_selected_item.
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    itemToSet = this.playlist.getItem(index);
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (itemToSet != null) {
                // Live streams cannot become system sounds; the toast names the sound type through
                // getRingtoneTypeName.
                if (itemToSet.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                boolean hasPhone = this.hasTelephony();
                // Only the ringtone needs telephony; notification and alarm sounds are allowed on
                // devices without a phone.
                if (!hasPhone && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the type go to SetRingtoneService, which
                // reports back through the RINGTONE_SET or ERROR broadcast handled by
                // SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", itemToSet);
                intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    private String getRingtoneTypeName(int type) {
        String ringtoneTypeName = null;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers must pass one of them.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return ringtoneTypeName;
    }
    
    private static boolean isExternalStorageMounted() {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY and all other states return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
        } else {
            // Any other state means we can neither read nor write
            externalStorageAvailable = false;
        }
        return externalStorageAvailable;
    }

    private String buildShareText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts are added in parentheses, separated by commas. For example, title
                // "Song", artist "A", album "B" and no year give "Song (A, B)"; with only an
                // album, "Song (B)".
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
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                trackTitle = title;
                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else {
                // An item without a title is shared by its URI alone, whether or not
                // hasShareableUri is true.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still yields listening_to with an empty
        // track title.
        String text = this.getString(R.string.listening_to, trackTitle);
        return text;
    }
    //endregion
    //endregion

    //region Play button implementation
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Make sure the playlist is correctly set:
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or at 0 with no playlist, always from position 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio49097");
                }
            }
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                        this.audioService.getPauseAction(),
                        null,
                        this,
                        this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(
                        this.audioService.getStopAction(),
                        null,
                        this,
                        this.audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev){
                // While the service plays this playlist, previous is sent to the service;
                // otherwise only the activity's playlist index moves and the rows are redrawn.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(
                        this.audioService.getPreviousAction(),
                        null,
                        this,
                        this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    // Just so the row will (possibly) get reloaded:
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                // Next works the same way: to the service when it plays this playlist, otherwise a
                // MANUAL advance of the local playlist.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(
                        this.audioService.getNextAction(),
                        null,
                        this,
                        this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Just so the row will (possibly) get reloaded:
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the new
                // state with a toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Toggle repeat mode: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Every RepeatMode constant the switch knows moves to the next one; a constant it
                // does not list changes nothing.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                }
            }

        }
    }
    //endregion

    //region Animation and UI
    private void startRefreshAnimation() {
        // When the refresh item exists its action view is expanded now; otherwise
        // startProgressWhenReady defers the start until onCreateOptionsMenu finds the item.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a deferred start that has not happened yet.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    //region Updating UI
    private void refreshPlaybackUi() {
        // Update the progress bar, times, track title
        // and player state (play/pause icons)
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls are live only while the service holds this playlist; otherwise they
            // show zeros and the no_track title.
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress values are in the
                    // same unit as getCurrentPosition.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when titleView has not been looked up, no title
                    // is set, or the no_track placeholder shows; otherwise a title already set by
                    // a broadcast, such as an error message, is kept.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet, shown as "0:00"; getDuration uses
                    // -1 the same way.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position)); // Will initialize the TextView if necessary
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00"); // Will initialize the TextView if necessary
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration)); // Will initialize the TextView if necessary
                    } else {
                        this.setTotalTimeText("0:00"); // Will initialize the TextView if necessary
                    }

                    if (this.audioService.isPlaying()) {
                        // While playing, progressUpdater starts one second later and then posts
                        // itself every second for as long as the service keeps playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on every refresh. Only user drags seek, and only while
                // the service plays this playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTimeText("0:00"); // Will initialize the TextView if necessary
                this.setTotalTimeText("0:00"); // Will initialize the TextView if necessary
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                // In the idle state the rows are redrawn so they no longer show a playing track.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Playlist manager methods
    private void loadPlaylist(long maxPlaylistAge) {
        // The manager reads Audio49097_playlist.json and answers with PLAYLIST_LOADED, or with
        // PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from its source.
        Intent intent = new Intent("syvito.somaligabay.Audio49097.PlaylistManager.action.LOAD", null, this, Audio49097_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio49097_playlist.json");
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("syvito.somaligabay.Audio49097.PlaylistManager.action.SAVE", null, this, Audio49097_PlaylistManager.class);
        intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio49097_playlist.json");
        // The playlist is passed through the manager's static slot before the service starts,
        // since only the file name travels in the intent.
        Audio49097_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    //endregion

    //region UI refreshing methods
    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing and while the service holds this playlist; when the
        // flag is true, play is hidden and pause shown, and the reverse otherwise.
        boolean isShowingPlayButton = (playing && this.isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any
            // other constant reset the drawable and use the secondary tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK get the primary tint,
            // while OFF and other constants get the secondary tint.
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick taps on shuffle or repeat replace the message instead
            // of queuing several.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        // The time views are looked up lazily on first use and then kept.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even without a view; it is saved in the bundle and
        // compared with the no_track placeholder elsewhere.
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
    //endregion

    //region Playlist-related implementation
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    private boolean pendingPlaylistReload;
    /**
     * -1 means no automatic playback is pending.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Set from the resource arrays in onCreate; it decides whether the manager service is used and
     * whether the refresh item appears.
     */
    private boolean playlistExpandable;
    //endregion

    //region Track info state
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The field is volatile because a lookup callback may write it while the UI thread reads it in
     * isTextChanged.
     */
    volatile String lastPageHtml;
    boolean showingTrackInfo;
    //endregion

    private String statusText;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int primaryColor;
    private int secondaryColor;
    /**
     * -1 marks the theme color as not yet set; onCreate fills it in.
     */
    int themeColor = -1;
    private int toolbarSwatchColor;

    private TextView titleView;
    private boolean serviceBound;
    private boolean bindingInProgress;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean titleBlinkOn;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private Blinker titleBlinker;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The handler is created with the activity, so its posted Runnables run on the thread that
     * created the activity.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;
    
    private MetadataLoader pendingAd;

    // Local broadcast manager for the broadcasts of the audio and playlist services.
    private LocalBroadcastManager localBroadcastManager;

    public Audio49097() {
        // Both tints start with this value until applyThemeColors replaces them.
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = false;
        this.shareMenuEnabled = false;
        this.titleBlinkOn = false;
        this.toast = null;
        // When the service connects, the UI is refreshed, paused playback starts the blinker, the
        // two playlists are reconciled, any pending automatic playback starts, and the mode
        // indicators are updated.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The service instance is taken from the ServiceBinder's serviceRef; if that gives
                // null, the playlist and blink steps below are skipped.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                refreshPlaybackUi();

                if (audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }

                // A service with no playlist, or an empty one, receives the activity's playlist.
                // When both hold the same playlist, the activity adopts the service's object, so
                // index changes made by either side are seen by the other.
                if (playlist != null && audioService != null) {
                    Playlist startPlaylist = audioService.getPlaylist();
                    if (startPlaylist == null || startPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else if (playlist.isSamePlaylist(startPlaylist)) {
                        // Use the same playlist object as the audio service.
                        playlist = startPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(startPlaylist);
                        }
                    }

                    // Unlike bindPlaylistToList, automatic playback here does not check whether
                    // the service is stopped or paused.
                    if (autoPlayTrackIndex >= 0) {
                        // Go ahead and automatically play the current track index.
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        pendingPlaylistReload = false;
                    } else if (pendingPlaylistReload) {
                        // Go ahead and automatically start playing.
                        playTrack(0);
                        pendingPlaylistReload = false;
                    }
                }

                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; the audioService reference stays set until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // On connection the cache service selects "audio_cache.dat" and then
                // mergeAndDelete is called with this activity's own cache file name.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.selectFile("audio_cache.dat");

                audioCacheService.mergeAndDelete("Audio49097_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Disconnecting clears the bound flag and the pending metadata loader;
                // audioCacheService itself is kept.
                cacheServiceBound = false;
                pendingAd = null;
            }
        };
        // Each Blinker tick flips the current-time view between visible and invisible;
        // titleBlinkOn tracks which state comes next.
        this.titleBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (titleBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });
        // The seek bar and the current time are updated together once per second. A -1 position
        // sets the progress to -1, which the seek bar clamps to its minimum, with the text "0:00";
        // the loop ends once the service stops playing or the seek bar field is cleared.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPos = audioService.getCurrentPosition();
                        if (seekPos != -1) {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText(TimeFormatter.format(seekPos)); // Set at the same moment
                        } else {
                            seekBar.setProgress(seekPos);
                            setCurrentTimeText("0:00"); // Set at the same moment
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Nothing to do
    }
    
    //region Context menu item IDs
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_GO_TO_WRITE_SETTINGS = 50;

    /**
     * Group IDs of context menu items: onCreateContextMenu adds groups 1 to 4 and 6, while
     * onContextItemSelected also handles groups 11 to 19.
     */
    private static final int MENUGROUP_INFO = 6;
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;

    private static final int MENUGROUP_PLAY = 11;
    private static final int MENUGROUP_DOWNLOAD = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAY_AND_CACHE_LOCALLY = 14;
    private static final int MENUGROUP_PLAY_BUT_NO_CACHE_LOCALLY = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_RESET = 18;
    private static final int MENUGROUP_DELETE_FROM_CACHE = 19;
    //endregion

    //region Broadcast receivers
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so another list's
            // playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the STATE extra must always hold a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar, time and buttons, ends blinking and clears the
                    // title unless the no_track placeholder is showing; the seek bar is looked up
                    // again because onStop may have cleared it.
                    case Stopped:
                        // Reset the progress bar and timer.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Playing:
                        // Playing does a full refresh, which also restarts the one-second progress
                        // loop.
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;

                    // Preparing shows the new title and the pause button at position 0 before the
                    // service reports a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // The rows are redrawn after every state change so they can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while the seek bar field is cleared, for example
                // after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; with the service stopped and a
                // real title showing, the title is cleared instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio49097.this.getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Playback has stopped: clear the title instead
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service already follows this list is decided before the playlist
                // field is replaced: true when the service has no playlist or its playlist matches
                // the old one; a false result leaves the service alone.
                boolean isPlaylistSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes are read from preferences first and applied to the loaded playlist, so
                // the stored user choice wins over any values in the loaded object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio49097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylist(playlist);

                    bindPlaylistToList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    // isPlaylistSame can only be true with a non-null service, so this call cannot
                    // reach a null audioService.
                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file leads to a rebuild from the source; the result
                // arrives as PLAYLIST_EXPANDED.
                Audio49097.this.expandPlaylist();

            } else if ("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion is handled like loading but without saving here, since expandPlaylist
                // already asked the manager to save afterwards.
                boolean isPlaylistSame = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio49097_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylist(playlist);

                    bindPlaylistToList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaylistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops even when the manager hands over no playlist.
                Audio49097.this.stopRefreshAnimation();
            } else if ("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("syvito.somaligabay.Audio49097.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING stops the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            Audio49097.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    //endregion

    //region Implementation of progressUpdater and cache synchronisation
    // Periodically updates the progress bar and current time while playing.
    private Runnable progressUpdater;

    // True if the cache service has a file for the given cache path on disk.
    private boolean cachedFileExists(String filePath) {
        // A cache path counts only when it is non-empty and the service is bound; getFilePath
        // turns it into the path checked on disk.
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Cleans up cache entries for the current playlist in the background: owner must be set before
     * execute, because doInBackground reads the activity's playlist and services through it. The
     * result is a Boolean telling onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio49097 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = this.owner.playlist;
            boolean refreshList = false;
            if (ownerPlaylist != null && this.owner.audioCacheService != null) {
                // Files may stay retained only while caching is allowed, and queued downloads
                // restart only while the network is available.
                boolean deleteNonFiles = NetworkState.isCacheAllowed();
                boolean restartDownloads = NetworkState.isAvailable();
                if (this.owner.audioService != null) {
                    boolean isSameList = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service plays a different list, AudioItem.empty() is used as the
                    // current item.
                    AudioItem currentItem = (isSameList ? this.owner.audioService.getCurrentItem() : AudioItem.empty());

                    int numItems = this.owner.playlist.size();

                    for (int index = 0; index < numItems; ++index) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = (item.isSameTrack(currentItem));

                            if (this.owner.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.retain) {
                                    // Remove the retain flag when the file is gone:
                                    if (!(deleteNonFiles && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setRetain(url, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Keep downloaded files whose file still exists, otherwise reset their state.
                                    if (deleteNonFiles && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setRetain(url, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                // Re-enqueue those that were queued.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only a QUEUED entry with the network available is downloaded
                                // again; all other entries go on to the PLAYING and STREAMING
                                // check.
                                if (!restartDownloads || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING entry that is not the current
                                        // track of the service's list is set to STOPPED.
                                        if (!isSameList || !isCurrent) {
                                            this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            refreshList = true;
                                        }
                                    }
                                } else {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                }
                            }

                            // The current track's cache state copies the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped.
                            if (isSameList && isCurrent) {
                                // Mirror the player state of the current track.
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refreshList = true;
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refreshList = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the retain and downloaded cleanup runs, since no
                    // entry can be matched to a playing track.
                    int numItems = this.owner.playlist.size();

                    for (int index = 0; index < numItems; ++index) {
                        if (this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.owner.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (this.owner.audioCacheService.hasEntry(url)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.retain) {
                                    // Remove the retain flag when the file is gone:
                                    if (!(deleteNonFiles && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setRetain(url, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Keep downloaded files whose file still exists, otherwise reset their state.
                                    if (deleteNonFiles && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setRetain(url, true);
                                    } else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return refreshList;
        }

        @Override
        protected final void onPostExecute(Object param) {
            Boolean refreshList = (Boolean) param;
            // Nothing is redrawn after cancellation or when no entry changed; the Boolean comes
            // from doInBackground.
            if (!this.isCancelled() && refreshList && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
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
     * Makes the service hold the new playlist while keeping its place in it. Both callers set
     * this.playlist to newPlaylist before calling, so the isEqualTo check compares the service's
     * list with the new one. Without a service or a playlist nothing happens.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.isEqualTo(this.playlist)) {
                    // A service playlist that is a different playlist (isSamePlaylist false) is left
                    // alone. The method returns before setPlaylist, so the service keeps playing
                    // its own list.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the index of the service's current track in the new playlist.
                    int currIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item there is still the current
                    // track. Otherwise the current item is looked up in the new list, first as an
                    // item, then by URI; for example, index -1 with the current item found at
                    // position 3 gives current index 3.
                    if (currIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currIndex), this.audioService.getCurrentItem())) {
                        AudioItem currItem = this.audioService.getCurrentItem();
                        if (currItem != null) {
                            currIndex = newPlaylist.indexOf(currItem);
                            if (currIndex == -1) {
                                currIndex = newPlaylist.indexOfUri(currItem.uri);
                            }
                        } else {
                            currIndex = -1;
                        }
                    }

                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(currIndex)) {
                        newPlaylist.setCurrentIndex(currIndex);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    private void stopTitleBlink() {
        // Blinking is stopped only when the current-time view is known, and the view is then left
        // visible, since the blinker may have hidden it.
        if (this.titleBlinker != null) {
            if (this.currentTimeView != null) {
                this.titleBlinker.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    //endregion
    private static boolean initialized = true;

    /**
     * Closes the progress dialog and shows the unable_to_get_track_info toast; it holds a strong
     * reference to the activity it was created for.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio49097 outer;

        TrackInfoErrorRunnable(final Audio49097 o) {
            outer=o;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
        }
    }
}
