/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, shuffle and repeat actions to a bound playback service, while the
 * control bar mirrors that service's state. A playlist comes either straight from resource arrays
 * or, when it is expandable, from a playlist manager service. That service loads, expands and
 * saves a JSON file and answers with local broadcasts, which PlaylistManagerReceiver handles.
 * onStart binds the playback service and registers three local receivers, and onStop saves the
 * playlist, unbinds and unregisters them, so broadcast callbacks only arrive between those two
 * calls. Context menu actions set tracks as sounds after permission checks, share tracks, queue
 * cache downloads and open a track info dialog filled by background metadata tasks.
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
 * The activity is its own click, item click and context menu listener, which is why
 * refreshTrackList passes this three times to the PlaylistAdapter constructor.
 */
public class Audio48815 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found.
     * updateSeekBar and the receivers compare it with the no_track string to decide whether to
     * rewrite or blank the title, and it is saved across restarts under StatusText.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getAppId(this), and it is later
     * passed to AppInfo.getAppName to build the fallback share text.
     */
    int defaultTint=-1;
    /**
     * Playlist shown in the list. It is replaced by the resource-built list, by the manager's
     * loaded or expanded list, or by the service's own object when both describe the same
     * playlist, so it may be shared with the service.
     */
    private Playlist playlist;

    /**
     * Written by the stream info task's error callback for codes -1 and -3, and read by
     * isNewStatus. Because the field is volatile, a write from any thread is seen by the main
     * thread.
     */
    volatile String lastStatusHtml;
    /**
     * When true, refreshTrackList or onServiceConnected starts track 0 once both a playlist and
     * the service exist. Each path that acts on it resets it to false.
     */
    private boolean playOnReady;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Cached title view. onStop and playTrackAt set it to null, which makes the next updateSeekBar
     * rewrite the title from the service's now-playing text.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Reference kept so onStop can cancel the cache reconciliation task and drop it.
     */
    private Audio48815.CacheSyncTask cacheSyncTask;
    /**
     * Item whose details are being fetched. It is saved under GettingTrackInfo, so after a restart
     * the progress dialog can be prepared again and can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for pendingItem. It is cancelled in onDestroy or when the progress
     * dialog is cancelled, and cleared when its result is shown.
     */
    TrackInfoTask pendingTask;

    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These strings hold the info dialog's content, so onPrepareDialog can rebuild the dialog and
     * onSaveInstanceState can carry it over a restart. A null or empty string hides that section
     * together with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, restored by a post to the ScrollView after the
     * description is set. It is reset to 0 each time new info arrives.
     */
    int trackInfoScrollY;

    /**
     * The group id (RINGTONE_GROUP, NOTIFICATION_GROUP or ALARM_GROUP) and the track index,
     * remembered while a permission request or the settings screen is pending. -1 in either field
     * means no request is pending, and every outcome resets both fields.
     */
    private int pendingRingtoneType=-1;
    private int pendingRingtoneTrack=-1;
    private MetadataLoader serviceTask;

    /**
     * Each receiver is non-null only while it is registered, from onStart until onStop, so the
     * null checks in onStart prevent a second registration.
     */
    private Audio48815.AudioServiceReceiver audioServiceReceiver;
    private Audio48815.SetRingtoneReceiver setRingtoneReceiver;
    private Audio48815.PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * True when the track types or files call for a JSON playlist built by the manager service,
     * rather than a list built directly from the resource arrays. It decides whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * Set when the refresh spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu then starts the spinner once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
     * playlists, and it survives restarts through the saved bundle.
     */
    private boolean refreshNeeded;
    /**
     * Refresh menu item used to show the spinner; it is null when the menu has not been built yet
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * serviceBound is set by onServiceConnected and gates unbindService in onStop. bindPending
     * stops onStart from binding a second time while a bind is still in flight.
     */
    private boolean serviceBound=false;
    private boolean bindPending=false;

    /**
     * Reference to the bound playback service. It stays null until onServiceConnected, so every
     * caller checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service reference, set by cacheConnection. When it is null, the cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlayerType playerType=PlayerType.STREAM;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the context menu,
     * and the share item of the options menu. With the values set here, those entries are not
     * added.
     */
    private boolean ringtoneEnabled=false;
    private boolean notificationEnabled=false;
    private boolean alarmEnabled=false;
    private boolean shareEnabled=false;
    private boolean shareOptionEnabled=false;
    /**
     * Phase of the paused-time blink. The blinker's runnable flips it on every tick, alternating
     * the label between visible and invisible.
     */
    private boolean blinkOn=false;

    /**
     * Shared by every instance, so the parent check needs no per-activity state.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Delegates to the shared ParentChecker, with "material" as the key it checks.
     */
    @Override
    protected boolean isParentReachable(){
        return helper.isReachable(this,"material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio48815_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean detail=false;
        return detail;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        boolean toolbar=true;
        return toolbar;
    }

    /**
     * Supplies audio_main as this screen's layout. The code below expects it to contain the
     * music_controls stub, the recycler, seekbar and the control button ids.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the control bar and restores the saved state, then picks where the playlist comes
     * from. If the manager service is already loading or expanding, this instance waits for its
     * broadcast. Otherwise an expandable list is requested from the saved JSON file, and a plain
     * list is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create the LocalBroadcastManager
        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio48815_activity_title);

        // Inflates the control bar layout into the stub. An inflated id of -1 (View.NO_ID) lets
        // the inflated root keep its own id, so later lookups of R.id.music_controls still find
        // it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            // inflate returns the new root; if that is null, the stub is hidden so no empty space
            // remains.
            if (view == null) stub.setVisibility(View.GONE);
        }
        // playButton and pauseButton are fields that updatePlayPauseButtons also fills lazily, so
        // they are only looked up here while still null.
        if (playButton==null){
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton==null){
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton!=null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton!=null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Get the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only the first creation of this instance derives the tint; a field that is already set
        // keeps its value.
        if (defaultTint==-1){
            defaultTint=AppInfo.getAppId(this);
        }

        // True when track info was shown or being fetched before the restart
        boolean hasTrackInfo;
        // The keys read here must match the ones written in onSaveInstanceState. A missing key
        // yields null, false or the default 0.
        if (savedInstanceState!=null)
        {
            hasTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo=hasTrackInfo;
            lastStatusHtml=savedInstanceState.getString("LastBad7Html");
            pendingItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending counts as track info, so the load below uses a maximum age of
            // 0 instead of 86400000.
            if (pendingItem!=null) hasTrackInfo=true;
            trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear=savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText=savedInstanceState.getString("StatusText");
            // Re-shows the saved title right away, so the bar is not blank before the service
            // reconnects.
            if (statusText!=null) setTrackTitle(statusText);
            progressWhenReady=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            hasTrackInfo=false;
        }

        Intent intent=getIntent();
        // Only a fresh launch reads the extras. After a restart autoPlayTrack keeps its default
        // -1, so a track is not played again on rotation. An AutoPlayTrack extra of -1 means no
        // auto play.
        if (intent!=null && savedInstanceState==null)
        {
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }
        playOnReady=false;

        // When the manager is already busy with this list, this instance only waits for its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast and does not start another request.
        boolean managerLoaded = Audio48815_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerLoaded)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio48815_track_types, R.array.Audio48815_track_files);

            if (playlistExpandable)
            {
                refreshNeeded=true;
                // Asks the manager for the saved JSON file with a maximum age of 86400000 ms,
                // which is 24 hours. The age is 0 when track info was shown or being fetched
                // before the restart. If the file cannot be loaded, the PLAYLIST_NOT_LOADED
                // broadcast leads to expandPlaylist.
                loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Built directly from the resource arrays, so the list shows at once without a
                // service round trip. folder and id match what expandPlaylist uses, so both
                // kinds of list carry the same id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio48815/playlist_40";
                Playlist.PlaylistExpander e;
                e = builder.fromResources(this, R.array.Audio48815_track_files, R.array.Audio48815_track_titles, R.array.Audio48815_track_descriptions, R.array.Audio48815_track_types);
                // Shuffle and repeat come from preferences first (see getShuffleMode), so the
                // user's choice survives restarts. The id is the class name, so isSamePlaylist can
                // match this list with the copy the service holds.
                e.loadMode = Playlist.LoadMode.AUTOMATIC;
                e.shuffleMode = getShuffleMode();
                e.repeatMode = getRepeatMode();
                e.id = getClass().getName();
                playlist = e.build();

                // Shows the list and consumes any pending autoPlayTrack request, if the service is
                // already bound.
                refreshTrackList();
            }
        } else {
            // After a restart these flags come from the saved bundle, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio48815_track_types, R.array.Audio48815_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expand that is still running gets the refresh spinner. startRefreshAnimation
            // defers it through progressWhenReady until the menu item exists.
            if (Audio48815_PlaylistManager.isExpanding(this)){
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display!=null)
        {
            // Stored rotation, one of the Surface.ROTATION_* values returned by
            // Display.getRotation.
            rotation=display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets the text and icon colors of the music controls from the provided accent color.
     * If no color is provided, the color of the toolbar theme is used, when one is set.
     * @param accent the color to use for highlights in the music control bar, or -1 to use the
     *               toolbar theme color.
     */
    private void applyThemeColors(int accent) {
        // With -1 and no toolbar theme, accentColor keeps its current value, which on the first
        // call is the field's initial value.
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = accent;
        }

        // The secondary color starts as the accent and is derived from the toolbar theme only when
        // one exists. It tints the shuffle and repeat icons, and the indicator methods reuse it
        // for their off states.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // SRC_IN keeps the shape of each icon and replaces its pixels with the given color, so one
        // tint works for any drawable.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    /**
     * A background of -1 means no swatch, so the bar keeps its background. The accent is passed on
     * as it is, so an accent of -1 falls back to the toolbar theme color in applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int accent) {
        if(background!=-1){
            swatchColor=background;
            LinearLayout musicControls=(LinearLayout)findViewById(R.id.music_controls);
            if(musicControls!=null) musicControls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(accent);
    }

    /**
     * Returns the lower-cased type with an "_event" suffix, which is "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Refreshes the player type, binds the playback service and registers the three local
     * receivers. Each step is guarded, so a second onStart before onStop neither binds nor
     * registers twice. It ends with updateSeekBar, which shows the idle state until the service
     * connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType=PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending){
            // Bind to the playback service
            bindPending=true;
            // With BIND_AUTO_CREATE the service is created if needed. Player type 0 matches the
            // value this class sends with its play requests.
            Intent serviceIntent=new Intent("syvito.somaligabay.audio.action.START",null,this,AudioService.class);
            serviceIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE",0);
            bindService(serviceIntent,playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver==null){
            // These five actions are all those AudioServiceReceiver handles. The default category
            // is added so the filter also accepts intents that carry it.
            IntentFilter statusIntentFilter=new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =new AudioServiceReceiver();
            if (audioServiceReceiver !=null) broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
        }
        if (setRingtoneReceiver==null){
            IntentFilter ringtoneIntentFilter=new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver=new SetRingtoneReceiver();
            if (setRingtoneReceiver!=null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }
        if (playlistManagerReceiver==null){
            IntentFilter playlistIntentFilter=new IntentFilter("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver=new PlaylistManagerReceiver();
            if (playlistManagerReceiver!=null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
        }
        updateSeekBar();
    }

    /**
     * When the activity comes back from the stopped state, an expandable list reads the manager's
     * saved status. EXPANDED starts a fresh expand, and SAVED reloads the file, accepting it up to
     * 24 hours old. Any other status leaves the current list in place.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status= Audio48815_PlaylistManager.readStatus(this);
            if (status==PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                // The expand replaces the list, so the load below would be redundant.
                return;
            }
            if (status==PlaylistStatus.SAVED)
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
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and playback index each time the screen leaves the foreground, so
     * restoreListPosition has current data.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        configChanging=false;
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * releases everything taken in onStart. Unbinding resets bindPending, so the next onStart
     * binds again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // While the manager is saving or expanding, a new save request could conflict with that
        // work, so none is sent.
        if (playlistExpandable && !Audio48815_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask!=null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask=null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound=false;
            bindPending=false;
        }

        if (audioServiceReceiver !=null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver =null;
        }

        if (setRingtoneReceiver!=null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver=null;
        }

        if (playlistManagerReceiver!=null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver=null;
        }

        // Clearing titleView makes the next updateSeekBar rewrite the title. Clearing seekBar
        // makes progressUpdater and the position broadcast skip the seek bar until updateSeekBar
        // looks it up again.
        titleView=null;
        seekBar=null;

        // stopBlinking only acts once currentTimeView has been looked up, and then leaves the
        // label visible.
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * Cancels the metadata task and drops the item. audioService is cleared so posted runnables
     * such as progressUpdater find no service and do nothing.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask!=null)
        {
            pendingTask.cancel(true);
            pendingTask=null;
        }
        pendingItem=null;

        audioService=null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging=true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back. The scroll offset is refreshed only while the info
     * dialog is showing; otherwise the key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending. In onCreate its presence counts as open
        // track info.
        if (pendingItem!=null) outState.putParcelable("GettingTrackInfo",pendingItem);
        outState.putString("LastBad7Html",lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if (showingTrackInfo && trackInfoView!=null)
        {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if (scrollView!=null)
            {
                trackInfoScrollY=scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",trackInfoTitle);
        outState.putString("TrackInfoAlbum",trackInfoAlbum);
        outState.putString("TrackInfoArtist",trackInfoArtist);
        outState.putString("TrackInfoYear",trackInfoYear);
        outState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        outState.putString("TrackInfoDescription",trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",progressWhenReady);
        outState.putBoolean("NeedRefreshAction",refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Registers a playlist with the same folder, id and modes as the one built in onCreate through
     * the manager's static setCurrentPlaylist. It then asks the manager service to expand the four
     * resource arrays and save the result to Audio48815_playlist.json. The PLAYLIST_EXPANDED or
     * ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist()
    {
        // Expand the content from JSON
        Intent expanderService=new Intent("syvito.somaligabay.Audio48815.PlaylistManager.action.EXPAND",null,getApplicationContext(), Audio48815_PlaylistManager.class);

        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
        e.folder = "Audio48815/playlist_40";
        e.loadMode = Playlist.LoadMode.AUTOMATIC;
        e.shuffleMode = getShuffleMode();
        e.repeatMode = getRepeatMode();
        e.id = getClass().getName();
        // The playlist goes through a static setter, not the intent, so it must be set before
        // startService runs the expand.
        Audio48815_PlaylistManager.setCurrentPlaylist(e.build());

        expanderService.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48815_track_files);
        expanderService.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48815_track_titles);
        expanderService.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48815_track_descriptions);
        expanderService.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48815_track_types);
        expanderService.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME","Audio48815_playlist.json");
        expanderService.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);
        startService(expanderService);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the new playlist, then restores the
     * saved scroll position. Once the service is bound, it consumes a pending autoPlayTrack or
     * playOnReady request, at most one of them.
     */
    private void refreshTrackList()
    {
        if (recyclerView==null) return;
        if (recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48815));
        } else{
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if (adapter!=null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist!=null&&audioService!=null)
        {
            if (autoPlayTrack>=0)
            {
                boolean isCurrent=playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this same playlist is
                // left alone, so the user can resume it.
                if (audioService.isStopped()||audioService.isPaused()&&!isCurrent)
                {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay request is one-shot; it is cleared even when nothing was played.
                autoPlayTrack=-1;
            }
            else if (playOnReady)
            {
                boolean isCurrent=playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()||audioService.isPaused()&&!isCurrent)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // With nothing pending, this returns before playOnReady is touched.
                return;
            }

            playOnReady=false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position<0) return;

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio","Play","Audio48815");
    }

    /**
     * Marks the index as current and takes the item from the adapter. If the service reference
     * exists, it hands over this playlist and sends a play intent with the index, starting at
     * position 0. Nothing happens when the adapter has no item at that index or no service has
     * connected yet.
     */
    private void playTrackAt(int playIndex)
    {
        if (playlist!=null) playlist.setCurrentIndex(playIndex);
        AudioItem track=null;
        // The cast assumes the recycler holds the PlaylistAdapter that refreshTrackList installs.
        PlaylistAdapter playlistAdapter=(PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter!=null)
        {
            track=(AudioItem)playlistAdapter.getItem(playIndex);
        }
        if (track==null) return;

        if (audioService!=null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition=0;
            audioService.setAutoResume(false);
            Intent serviceIntent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            serviceIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX",playIndex);
            startService(serviceIntent);

            // Force title to update in the start/update handlers
            titleView=null;

            // audioService can outlive its binding, because onServiceDisconnected only clears
            // serviceBound. In that case a rebind is requested with the same intent.
            if (!serviceBound)
            {
                bindPending=true;
                bindService(serviceIntent,playbackConnection,Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Shared file for the repeat and shuffle choices. The list position uses getPreferences
     * instead, which is a separate file private to this activity.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the shown playlist, updates the icon, and stores the
     * mode name under REPEAT_MODE with commit, which writes synchronously. A null or empty message
     * shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage){
        if (audioService!=null) audioService.setRepeatMode(repeatMode);
        if (playlist!=null) playlist.repeatMode=repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs=getAppPreferences();
        if (sharedPrefs!=null){
            SharedPreferences.Editor editor=sharedPrefs.edit();
            if (editor!=null){
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage!=null&&toastMessage.length()>0){
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reshuffles the shown list. The service's list is reshuffled only when its
     * order differs from the shown one, so when both are the same object, or already match, it is
     * not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage){
        if (playlist!=null){
            playlist.shuffleMode=shuffleMode;
            if (shuffleMode ==Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioPlaylist=null;
        if (audioService!=null){
            audioPlaylist=audioService.getPlaylist();
        }
        if (audioPlaylist!=null){
            audioPlaylist.shuffleMode=shuffleMode;
            if (shuffleMode==Playlist.ShuffleMode.SHUFFLE){
                if (playlist==null||!audioPlaylist.hasSameOrder(playlist)){
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs=getAppPreferences();
        if (sharedPrefs!=null)
        {
            SharedPreferences.Editor editor=sharedPrefs.edit();
            if (editor!=null)
            {
                // The mode is saved by name; getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE",shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage!=null&&toastMessage.length()>0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Preferences win. getSavedRepeatMode returns null only when getAppPreferences does, and
     * otherwise defaults to OFF, so the playlist and service fallbacks only run in that case.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode currentMode=getSavedRepeatMode();
        if (currentMode==null){
            if (playlist!=null){
                currentMode=playlist.repeatMode;
            }else if (audioService!=null){
                currentMode=audioService.getRepeatMode();
            }else {
                currentMode=Playlist.RepeatMode.OFF;
            }
        }
        return currentMode;
    }

    /**
     * Same order as getRepeatMode: the saved value, then the shown playlist, then the service, and
     * SEQUENTIAL as the last default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode currentMode=getSavedShuffleMode();
        if (currentMode==null){
            if (playlist!=null){
                currentMode=playlist.shuffleMode;
            }else if (audioService!=null){
                currentMode=audioService.getShuffleMode();
            }else{
                currentMode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return currentMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode(){
        Playlist.RepeatMode repeatMode=null;
        SharedPreferences sharedPrefs=getAppPreferences();
        if (sharedPrefs!=null){
            repeatMode= Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode=null;
        SharedPreferences sharedPrefs=getAppPreferences();
        if (sharedPrefs!=null){
            mode= Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row that saveListPosition stored, or to the top when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPrefs=getPreferences(MODE_PRIVATE);
        if (sharedPrefs!=null)
        {
            int listIndex=sharedPrefs.getInt("listIndex",0);

            if (layoutManager!=null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row as the list position. NO_POSITION, which occurs for an
     * empty list or when no row is fully visible, is stored as 0. It also records the player state
     * name and the current track index in the same commit.
     */
    private void saveListPosition()
    {
        if (layoutManager==null) return;
        int first= layoutManager.findFirstCompletelyVisibleItemPosition();
        if (first==RecyclerView.NO_POSITION) first = 0;
        int listIndex=first;
        SharedPreferences sharedPrefs=getPreferences(MODE_PRIVATE);
        if (sharedPrefs!=null)
        {
            SharedPreferences.Editor editor=sharedPrefs.edit();
            if (editor!=null)
            {
                editor.putInt("listIndex",listIndex);

                // Save the current track position and player state
                if (playlist!=null)
                {
                    editor.putString("playerState",playlist.playerState.name());
                    int currentTrack=playlist.getCurrentIndex();
                    editor.putInt("currentTrack",currentTrack);
                }

                editor.commit();
            }
        }
    }

    /**
     * Removes the share and refresh items when they are not in use. refreshMenuItem is kept only
     * when refresh stays, and a spinner requested earlier through progressWhenReady starts at this
     * point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled){
            MenuItem shareItem=menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }else{
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded){
            refreshMenuItem=menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        }else{
            refreshMenuItem=null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than
     * ONE_TRACK and ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        boolean itemIsVisible = item != null;
        if (itemIsVisible) {
            SubMenu subMenu = item.getSubMenu();
            itemIsVisible = subMenu != null;
            if (itemIsVisible) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedMode = subMenu
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedMode != null)
                    selectedMode.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        itemIsVisible = item != null;
        if (itemIsVisible) {
            SubMenu subMenu = item.getSubMenu();
            itemIsVisible = subMenu != null;
            if (itemIsVisible) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                MenuItem selectedMode = subMenu
                        .findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
                if (selectedMode != null)
                    selectedMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the shuffle entries handled stays false, so the item also goes to
     * super.onOptionsItemSelected. The repeat entries count as handled only when a playlist
     * exists, and they do nothing without one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()){
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled=true;
                break;
            case R.id.refresh:
                // The position is saved first, so refreshTrackList can scroll back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio","Refresh","Audio48815");
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist!=null){
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled=true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist!=null){
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled=true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist!=null){
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled=true;
                }
                break;
            }
            // Share text preference order: the service's now-playing text plus the current item's
            // shareable uri, then the shown playlist's current item, then a generic line naming
            // the app. Example: now-playing "Song A" with a shareable uri u gives the listening_to
            // text for "Song A", then a space, then u.
            case R.id.share:
            {
                String shareText="";
                if (audioService!=null&&audioService.hasTrack())
                {
                    String playingTitle = audioService.getNowPlayingText();
                    // Skips the no_track placeholder, so the shared text never reads as listening
                    // to it.
                    if (playingTitle!=null && playingTitle.length()>0 && !playingTitle.equals(getString(R.string.no_track)))
                    {
                        shareText=getString(R.string.listening_to,playingTitle);
                    }
                    AudioItem currentItem=audioService.getCurrentItem();
                    if (currentItem!=null&&currentItem.hasShareableUri())
                    {
                        if (shareText.length()>0)
                        {
                            shareText+=" ";
                        }
                        shareText+=currentItem.uri;
                    }
                }
                else if (playlist!=null&&playlist.getCurrentIndex()!=-1)
                {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    shareText=buildShareText(currentTrack);
                }

                if (shareText.length()==0)
                {
                    shareText=getString(R.string.listening_to,AppInfo.getAppName(this,defaultTint));
                }

                Intent sendIntent=new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,shareText);
                startActivity(sendIntent);
                handled=true;

                break;
            }
            case R.id.stop: {
                if (audioService!=null) startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                handled=true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service holds the same playlist as the one shown. Play
     * state UI, seeking and AudioServiceReceiver are all gated on it.
     */
    private boolean isServicePlaylist()
    {
        return audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The id of each entry is the track position and its group selects the action in
     * onContextItemSelected. The info entry is added only when the item exists. The ringtone entry
     * also needs a phone service, because setAsSound rejects ringtones without one.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist!=null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An id of -1 goes straight to the base class. The sound groups first need the system settings
     * permission, then storage. The other groups take the id as a track index into the shown
     * playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        if (id==-1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case RINGTONE_GROUP:
            {
                if (ringtoneEnabled)
                {
                    // Before API 23 no settings permission is needed, so this goes straight to the
                    // storage check; otherwise the user is first sent to the system settings
                    // screen.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(RINGTONE_GROUP, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_GROUP, id);
                    }
                }
                break;
            }

            case NOTIFICATION_GROUP:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(NOTIFICATION_GROUP, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_GROUP, id);
                    }
                }
                break;
            }

            case ALARM_GROUP:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(ALARM_GROUP, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_GROUP, id);
                    }
                }
                break;
            }

            case SHARE_GROUP:
            {
                if (shareEnabled)
                {
                    String shareText = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(id);
                        if (currentTrack != null) {
                            shareText = buildShareText(currentTrack);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTint));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            // Display error
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Display error
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case INFO_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null)
                    {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Builds a service play intent for this track and playlist, and wraps it and a
            // playlist reload intent in PendingIntents with fresh request codes. Because
            // PendingIntents that match in request code and intent are reused, fresh codes keep
            // each set of extras. The wrapped intent is queued with the download so playback can
            // start once the file is cached.
            case ACTION_CACHE_AND_PLAY_GROUP:
            {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);

                    // Make sure the item is valid & is a regular file download
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        int pendingIntentId = RequestCodes.next();

                        Playlist destinationPlaylist = playlist;

                        String trackTitle = item1.title;
                        Intent playbackIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
                        playbackIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", id);
                        playbackIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                        if (destinationPlaylist != null) {
                            playbackIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", destinationPlaylist.id);
                        }
                        playbackIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio48815_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playbackIntent.putExtra("syvito.somaligabay.extra.TITLE", trackTitle);
                        }

                        Intent playlistLoadIntent = Audio48815_PlaylistManager.createLoadIntent(this, "Audio48815_playlist.json");
                        playbackIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playbackIntent, 0);
                        if (pendingIntent != null) {
                            // Add it to the AudioCacheService's queue, with auto-play enabled
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(item1.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Audio", "Play", "Audio48815");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Same checks as the cache-and-play case, but the download is queued without autoplay.
            case ACTION_CACHE_GROUP:
            {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);

                    // Make sure the item is valid & is a regular file download
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Add it to the AudioCacheService's queue
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            case ACTION_CANCEL_DOWNLOAD_GROUP:
            {
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }

            case ACTION_PLAY_GROUP:
            {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48815");
                break;
            }

            case ACTION_PLAY_FROM_CACHE_GROUP: {
                playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48815");
                break;
            }

            // Pause and stop act only when the target row is the service's current track in this
            // same playlist, so a row from another list cannot pause foreign playback.
            case ACTION_PAUSE_GROUP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition=0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case ACTION_STOP_GROUP: {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition=0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Resets the stored progress of the row with setProgress2 and 0, and also seeks the
            // service to 0 when the row is the current track. Without a cache service only that
            // seek happens, and only for the current track. The list is redrawn whenever something
            // changed.
            case ACTION_DELETE_CACHED_FILE_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean updatePlaylist=false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition=0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService!=null) audioCacheService.setProgress2(playlist.getUri(id),0);
                        updatePlaylist=true;
                    } else if (audioCacheService!=null){
                        audioCacheService.setProgress2(playlist.getUri(id),0);
                        updatePlaylist=true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file, either through the bound service or with a DELETE intent
            // when the service is not bound.
            case ACTION_DELETE_FROM_CACHE_GROUP: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item1.uri);
                        } else {
                            Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item1.uri);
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
     * Menu group ids. RINGTONE_GROUP, NOTIFICATION_GROUP and ALARM_GROUP also serve as permission
     * request codes in onRequestPermissionsResult, so they must stay distinct from each other.
     */
    private static final int RINGTONE_GROUP=1;
    private static final int NOTIFICATION_GROUP=2;
    private static final int ALARM_GROUP=3;
    private static final int SHARE_GROUP=4;
    private static final int INFO_GROUP=6;
    private static final int ACTION_CACHE_AND_PLAY_GROUP=11;
    private static final int ACTION_CACHE_GROUP=12;
    private static final int ACTION_CANCEL_DOWNLOAD_GROUP=13;
    private static final int ACTION_PLAY_GROUP=14;
    private static final int ACTION_PLAY_FROM_CACHE_GROUP=15;
    private static final int ACTION_PAUSE_GROUP=16;
    private static final int ACTION_STOP_GROUP=17;
    private static final int ACTION_DELETE_CACHED_FILE_GROUP=18;
    private static final int ACTION_DELETE_FROM_CACHE_GROUP=19;

    /**
     * Sets the item as a sound once the storage permission is available, asking for it first
     * when needed. The group id doubles as the permission request code.
     */
    private void requestRingtonePermission(int ringtoneType, int itemId)
    {
        pendingRingtoneType=ringtoneType;
        pendingRingtoneTrack=itemId;
        // When storage access is already granted, the sound is set right away and the pending
        // fields are cleared. Otherwise the result arrives in onRequestPermissionsResult, with the
        // group id as the request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, the dialog asks first: Yes requests the
            // permission, while No or dismissing drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Audio48815.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType=-1;
                                pendingRingtoneTrack=-1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType=-1;
                        pendingRingtoneTrack=-1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // Maps the menu group to a RingtoneManager type; any other group sets nothing.
            switch (ringtoneType)
            {
                case RINGTONE_GROUP:
                {
                    setAsSound(itemId,RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case NOTIFICATION_GROUP:
                {
                    setAsSound(itemId,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case ALARM_GROUP:
                {
                    setAsSound(itemId,RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType=-1;
            pendingRingtoneTrack=-1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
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
     * Request codes are the sound group ids. An empty grantResults array, which is what a
     * cancelled request produces, sets nothing. The pending fields are cleared on every path,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneTrack,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case NOTIFICATION_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneTrack,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ALARM_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRingtoneTrack,RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType=-1;
        pendingRingtoneTrack=-1;
    }

    /**
     * Activity result code for the system settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS=50;
    /**
     * Remembers the request, explains why it is needed, and on Yes opens the system write-settings
     * screen for this package. onActivityResult then re-checks canWriteSettings and resumes with
     * requestRingtonePermission.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId)
    {
        pendingRingtoneType=ringtoneType;
        pendingRingtoneTrack=itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission
                        Intent manageSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this app, not the full list
                        // of apps.
                        manageSettings.setData(Uri.parse("package:syvito.somaligabay"));
                        startActivityForResult(manageSettings, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType=-1;
                        pendingRingtoneTrack=-1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType=-1;
                pendingRingtoneTrack=-1;
            }
        });
    }

    /**
     * Before API 23, system settings need no runtime grant; Settings.System.canWrite only exists
     * from API 23.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 ||
                Settings.System.canWrite(this);
    }

    /**
     * Fills the info fields for a live stream and swaps the progress dialog for the info dialog.
     * The pending references are cleared first, and the UI work is posted to handler, which was
     * created on the main thread together with the activity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask=null;
        pendingItem=null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio48815.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null info, or the same object ShoutcastInfo.empty() returns (compared by
                    // reference), skips the stream status section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline=System.getProperty("line.separator");
                        String songTitle=info.getSongTitle();
                        // The song title goes after two line separators. Example: the item "Radio"
                        // with the song "X" gives "Radio", a blank line, then "X".
                        if (songTitle.length()>0)
                        {
                            trackInfoTitle=item.title + newline + newline + songTitle;
                        }
                        else
                        {
                            trackInfoTitle=item.title;
                        }
                        // A non-zero status reads as online. The listener, peak, maximum and
                        // bitrate lines follow, each ending in a line separator except the last.
                        trackInfoShoutcast=getString((info.status!=0)?
                                R.string.metadata_status_online:R.string.metadata_status_offline)+newline;
                        trackInfoShoutcast+=getString(R.string.metadata_current_listeners,info.currentListeners,info.uniqueListeners)+newline;
                        trackInfoShoutcast+=getString(R.string.metadata_peak_listeners,info.peakListeners)+newline;
                        trackInfoShoutcast+=getString(R.string.metadata_max_listeners,info.maxListeners)+newline;
                        trackInfoShoutcast+=getString(R.string.metadata_bitrate,info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio48815.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    Audio48815.this.isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastStatusHtml. When they are equal,
     * onPrepareDialog shows the dialog with empty stream data and starts no network task.
     */
    private boolean isNewStatus(String statusUrl)
    {
        return statusUrl!=null&&!statusUrl.equals(lastStatusHtml);
    }

    private static final int DIALOG_SHOW_TRACK_INFO=2;
    private static final int DIALOG_GETTING_TRACK_INFO=3;
    /**
     * Managed dialogs: each id is created once, and onPrepareDialog refills it on every
     * showDialog. removeDialog drops the progress dialog, so the next request creates and prepares
     * it again, which is what starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory=LayoutInflater.from(this);
                trackInfoView=factory.inflate(R.layout.audio_track_info,null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId)
                    {
                        // The OK button and cancelling both clear the flag, so a restart does not
                        // reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress=new ProgressDialog(this);
                result = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the metadata task and clears the request. Without a task the
                // dialog simply closes.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio48815.this.pendingTask!=null)
                        {
                            Audio48815.this.pendingTask.cancel(true);
                            Audio48815.this.pendingTask=null;
                            Audio48815.this.pendingItem=null;

                            Audio48815.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * For the info dialog, each section is shown only when its string is non-empty. For the
     * progress dialog, this starts the metadata task for pendingItem: stream status for live
     * streams, asset metadata for bundled files, and remote metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView!=null)
            {
                TextView textView;
                View descriptionHeadingView, albumHeadingView, yearHeadingView, artistHeadingView, shoutcastHeadingView;
                View descriptionLine, albumLine, yearLine, artistLine, shoutcastLine;
                TextView descriptionView;

                textView=(TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView!=null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle!=null&&trackInfoTitle.length()>0)
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Handle artist
                artistHeadingView=trackInfoView.findViewById(R.id.artist_heading);
                artistLine=trackInfoView.findViewById(R.id.artist_line);
                textView=(TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist!=null&&trackInfoArtist.length()>0)
                {
                    if (artistHeadingView!=null) artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
                    if (textView!=null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView!=null) artistHeadingView.setVisibility(View.GONE);
                    if (artistLine!=null) artistLine.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                // Handle album
                albumHeadingView=trackInfoView.findViewById(R.id.album_heading);
                albumLine=trackInfoView.findViewById(R.id.album_line);
                textView=(TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum!=null&&trackInfoAlbum.length()>0)
                {
                    if (albumHeadingView!=null) albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLine!=null) albumLine.setVisibility(View.VISIBLE);
                    if (textView!=null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView!=null) albumHeadingView.setVisibility(View.GONE);
                    if (albumLine!=null) albumLine.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                // Handle year
                yearHeadingView=trackInfoView.findViewById(R.id.year_heading);
                yearLine=trackInfoView.findViewById(R.id.year_line);
                textView=(TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear!=null&&trackInfoYear.length()>0)
                {
                    if (yearHeadingView!=null) yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLine!=null) yearLine.setVisibility(View.VISIBLE);
                    if (textView!=null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView!=null) yearHeadingView.setVisibility(View.GONE);
                    if (yearLine!=null) yearLine.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                // Handle shoutcast
                shoutcastHeadingView=trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                textView=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0)
                {
                    if (shoutcastHeadingView!=null) shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView!=null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView!=null) shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
                    if (textView!=null) textView.setVisibility(View.GONE);
                }

                // Handle description
                descriptionHeadingView=trackInfoView.findViewById(R.id.description_heading);
                descriptionLine=trackInfoView.findViewById(R.id.description_line);
                descriptionView=(TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription!=null&&trackInfoDescription.length()>0)
                {
                    if (descriptionHeadingView!=null) descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView!=null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the description
                        final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView!=null)
                        {
                            // Posted so the scroll runs after layout, when the ScrollView knows
                            // its content height.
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
                    if (descriptionHeadingView!=null) descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionView!=null) descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id==DIALOG_GETTING_TRACK_INFO)
        {
            // Copied to a final local so the callbacks below keep the item even after pendingItem
            // is cleared.
            final AudioItem item=pendingItem;
            if (item!=null)
            {
                if (item.type.isLiveStream())
                {
                    // Repeated requests for the same stream uri skip the network and show the
                    // dialog at once.
                    if (isNewStatus(item.uri))
                    {
                        pendingItem=item;
                        StreamInfoTask.ResultCallback shoutcastListener = new StreamInfoTask.ResultCallback() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String html, int code) {
                                if (code == -3 || code == -1) {
                                    lastStatusHtml = html;
                                }
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(shoutcastListener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item,ShoutcastInfo.empty());
                    }
                    return;
                }

                pendingItem = item;
                // Runs the result on the handler. A null result leaves artist, album and year
                // empty, and the title and description always come from the item itself.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    pendingTask = null;
                                    pendingItem = null;
                                    Audio48815.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    if (result != null) {
                                        trackInfoAlbum = result.album;
                                        trackInfoArtist = result.artist;
                                        trackInfoYear = result.year;
                                    } else {
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio48815.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled files are stored under the playlist folder in assets, so the folder is
                // prefixed. Example: folder "Audio48815/playlist_40" and uri "a.mp3" open
                // "Audio48815/playlist_40/a.mp3".
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    pendingTask = task;
                    try
                    {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            filename = folder + "/" + filename;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a file descriptor, for example when it is stored compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio48815.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Audio48815.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                else
                {
                    RemoteInfoTask task = new RemoteInfoTask(infoListener);
                    pendingTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            else
            {
                // No item is pending, so there is nothing to fetch; the progress dialog is removed
                // on the next turn of the message loop.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the settings screen gives no reliable result code, so the permission is
        // checked directly. If it is granted, the pending sound request resumes; otherwise it is
        // dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // The user has granted this permission
                // Retry the original operation
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1)
                {
                    requestRingtonePermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null TelephonyManager counts as having phone service. Only a device reporting
     * PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks for mounted external storage, a valid item that is not a live stream, and phone
     * service when a ringtone is wanted. It then passes the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. A failed check shows a toast instead.
     */
    private void setAsSound(int trackId, int type)
    {
        if (isStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackId)) {
                    item = playlist.getItem(trackId);
                }
                if (item != null) {
                    if (item.type.isLiveStream())
                    {
                        // Display error
                        Toast.makeText(Audio48815.this, getString(R.string.unable_to_set_live_stream,getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio48815.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the background service
                        Intent ringtoneIntent=new Intent(this,SetRingtoneService.class);
                        ringtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM",item);
                        ringtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        ringtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE",type);
                        startService(ringtoneIntent);
                    }
                } else {
                    // Display error
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // Display error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Display error
            Toast.makeText(Audio48815.this, getString(R.string.unable_to_set_no_external_storage,getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the localized name of a RingtoneManager type for error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundType;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundType = Audio48815.this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundType = Audio48815.this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundType = Audio48815.this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(type));
        }

        return soundType;
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only or removed storage returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Formats the title with any artist, album and year in parentheses, then appends the uri when
     * it is shareable. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; album
     * "B" alone gives "T (B)". Without a title only the uri is used.
     */
    private String buildShareText(AudioItem item)
    {
        String shareText = "";
        if (item != null)
        {
            boolean hasArtist, hasAlbum, hasYear;
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear)
                {
                    shareText = title + " (";
                    if (hasArtist)
                    {
                        shareText += artist;
                        if (hasAlbum)
                        {
                            shareText += ", " + album;
                        }
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        shareText += album;
                        if (hasYear)
                        {
                            shareText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        shareText += year;
                    }
                    shareText += ")";
                }
                else
                {
                    shareText = title;
                }

                if (item.hasShareableUri())
                {
                    if (shareText.length() > 0)
                    {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    shareText = item.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even when the inner text
        // is empty.
        return getString(R.string.listening_to,shareText);
    }

    /**
     * Play restarts the playlist's current index from position 0, or index 0 without a playlist.
     * Previous and next go through the service when it holds this playlist; otherwise they only
     * move the shown list's current index and redraw it. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if (v!=null)
        {
            int id=v.getId();
            if (id==R.id.play)
            {
                if (audioService!=null)
                {
                    // Play always hands this screen's playlist to the service, so it switches the
                    // service away from any other list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition=0;
                    Intent intent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                    int playIndex=0;
                    if (playlist!=null)
                    {
                        playIndex=playlist.getCurrentIndex();
                    }
                    intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX",playIndex);
                    intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE",0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio","Play","Audio48815");
                }
            }
            else if (id==R.id.pause)
            {
                if (audioService!=null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id==R.id.stop)
            {
                if (audioService!=null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id==R.id.prev)
            {
                if (isServicePlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist!=null){
                        playlist.previous();
                        RecyclerView.Adapter adapter=recyclerView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    }else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id==R.id.next)
            {
                if (isServicePlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist!=null){
                        // MANUAL marks the move as a user action rather than the end of a track.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter=recyclerView.getAdapter();
                        if (adapter!=null) adapter.notifyDataSetChanged();
                    }else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id==R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id==R.id.indicator_repeat)
            {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode)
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
                }
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item the request is
     * deferred, and onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation(){
        if (refreshMenuItem!=null){
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady=false;
        } else{
            // Start once the menu item exists
            progressWhenReady=true;
        }
    }

    /**
     * Always clears the deferred request, even when no menu item exists yet.
     */
    private void stopRefreshAnimation(){
        if (refreshMenuItem!=null){
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady=false;
    }

    private SeekBar seekBar;
    /**
     * Re-syncs the whole control bar with the service. When the service holds this playlist, it
     * sets the maximum, progress and both times, and while playing schedules progressUpdater one
     * second later. Otherwise it shows the idle state with 0:00 times and the no_track title.
     */
    private void updateSeekBar() {
        seekBar=(SeekBar)findViewById(R.id.seekbar);
        if (seekBar!=null)
        {
            if (audioService!=null&&isServicePlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view was cleared, the text is unset or
                    // the text is the placeholder. playTrackAt and onStop clear titleView to force
                    // this.
                    if (titleView==null||statusText==null||statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition=audioService.getCurrentPosition();
                    // A position of -1 from the service means none is known, which is shown as 0
                    // and 0:00.
                    if (currentPosition!=-1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalPosition=audioService.getDuration();
                    if (totalPosition!=-1)
                    {
                        setTotalTime(TimeFormatter.format(totalPosition));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar's message queue. The updater then re-posts itself
                        // every second only while the service is playing.
                        seekBar.postDelayed(progressUpdater,1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service. Progress set from code also calls this
                        // method, with fromUser false, so service updates do not loop back as
                        // seeks.
                        if (fromUser && audioService != null) {
                            if (Audio48815.this.isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio48815.this.setCurrentTime(formatTime(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Created with the activity on the main thread; task callbacks post their UI work to it.
     */
    private final Handler handler=new Handler();
    /**
     * Moves the seek bar and the current time label once per tick, then re-posts itself after 1000
     * ms while playing, so the updates stop when playback pauses or stops.
     */
    private Runnable progressUpdater=new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService!=null)
            {
                if (seekBar!=null)
                {
                    int currentPosition=audioService.getCurrentPosition();
                    if (currentPosition!=-1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(formatTime(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(Audio48815.this.progressUpdater,1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load the JSON file, passing maxAge as MAX_AGE_MILLISECS. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge){
        Intent loaderService=new Intent("syvito.somaligabay.Audio48815.PlaylistManager.action.LOAD",null,this, Audio48815_PlaylistManager.class);
        loaderService.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME","Audio48815_playlist.json");
        loaderService.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
        startService(loaderService);
    }

    /**
     * The playlist goes to the manager through its static setter, not through the intent, so it
     * must be set before the service handles the SAVE action.
     */
    private void savePlaylist()
    {
        // Save the JSON-based playlist to storage
        Intent saverService=new Intent("syvito.somaligabay.Audio48815.PlaylistManager.action.SAVE",null,this, Audio48815_PlaylistManager.class);
        saverService.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME","Audio48815_playlist.json");
        Audio48815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saverService);
    }

    private int accentColor=-536870913;
    private int secondaryColor=-536870913;

    /**
     * Pause is shown only while the service is playing this screen's playlist; in every other case
     * play is shown. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrent = isPlaying && isServicePlaylist();
        if (playButton==null){
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null){
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null){
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null){
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on is tinted with the accent and keeps its current drawable. SEQUENTIAL and any
     * other mode reset the default icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton!=null){
            switch (shuffleMode){
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. For ALL_TRACKS, the later SRC_IN filter replaces the
     * primary color filter, so the accent color shows. OFF and any other mode use the secondary
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton!=null){
            switch (repeatMode)
            {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor,PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the modes through the preference-first getters, so the icons match what the menus will
     * check.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * One Toast is reused, so quick mode toggles replace its text instead of queueing separate
     * toasts.
     */
    private Toast toast=null;

    private void showToast(String message)
    {
        if (message!=null && message.length()>0)
        {
            if (toast==null)
            {
                toast=Toast.makeText(this,"",Toast.LENGTH_SHORT);
            }

            if (toast!=null)
            {
                toast.setText(message);

                toast.show();
            }
        }
    }

    /**
     * Each time setter looks its view up lazily and caches it, and does nothing while the view is
     * missing.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView==null)
        {
            totalTimeView=(TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView!=null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView==null)
        {
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the comparisons elsewhere still see
     * the latest text.
     */
    private void setTrackTitle(String title)
    {
        statusText=title;
        if (titleView==null)
        {
            titleView=(TextView)findViewById(R.id.track_title);
        }
        if (titleView!=null)
        {
            titleView.setText(title);
        }
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise true when the
     * service's path for the name exists on disk.
     */
    private boolean fileExistsInCache(String fileName)
    {
        return audioCacheService!=null && fileName!=null && fileName.length()>0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the seek bar if onStop cleared it, so the reset still reaches the view.
     */
    private void resetProgress()
    {
        if (seekBar==null)
        {
            seekBar=(SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar!=null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Carries the service's current track and player state over to the given playlist and
     * hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService!=null && newPlaylist!=null)
        {
            Playlist audioPlaylist=audioService.getPlaylist();
            if (audioPlaylist!=null)
            {
                // If the service's list already equals the shown one, only the player state is
                // copied. A service holding a different playlist is left untouched.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int audioTrackIndex=audioPlaylist.getCurrentIndex();
                    // The service's stored index may no longer point at the item it is playing. In
                    // that case the item is looked up in the new list, first as an item, then by
                    // uri; when it is not found the index becomes -1.
                    if (audioTrackIndex==-1||!AudioItem.areSame(audioPlaylist.getItem(audioTrackIndex),audioService.getCurrentItem()))
                    {
                        AudioItem playlistItem=audioService.getCurrentItem();
                        if (playlistItem!=null)
                        {
                            audioTrackIndex=newPlaylist.indexOf(playlistItem);
                            if (audioTrackIndex==-1) audioTrackIndex=newPlaylist.indexOfUri(playlistItem.uri);
                        }
                        else
                        {
                            audioTrackIndex=-1;
                        }
                    }
                    // An index that is not found leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(audioTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(audioTrackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition=0;
        }
    }

    ImageButton playButton;

    private int swatchColor;
    private int rotation=-1;
    /**
     * Track to play once the list and the service are ready; -1 means none. It is set from the
     * launch intent and cleared after use.
     */
    private int autoPlayTrack=-1;
    private ImageButton pauseButton;

    /**
     * Implementation of ServiceConnection, used to bind to the playback service.
     */
    private ServiceConnection playbackConnection=new ServiceConnection(){

        @Override public void onServiceConnected(ComponentName compName,
                                                 IBinder svcBinder){
            // The cast requires the bound service to return a ServiceBinder; the service is
            // reached through its serviceRef.
            audioService =(AudioService)((ServiceBinder)svcBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service paused on this playlist makes the time label blink, the same as a Paused
            // broadcast does.
            if (audioService!=null&&isServicePlaylist()&&audioService.getState()== AudioService.PlaybackState.Paused){
                startBlinking();
            }

            if (playlist!=null&& audioService!=null)
            {
                Playlist servicePlaylist= audioService.getPlaylist();
                // When the service holds the same playlist, this screen adopts the service's
                // object, so index and order changes are shared. When the service has none or an
                // empty one, it receives this list. A different non-empty list in the service is
                // left alone.
                if (servicePlaylist!=null&&servicePlaylist.size()!=0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Switch to the service's copy of the playlist
                        playlist=servicePlaylist;
                        audioService.startPosition=0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter!=null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Ensure that the playlist is loaded into the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition=0;
                    audioService.setAutoResume(false);
                }
                // Consumes an autoplay request that was waiting for the service, for example when
                // the playlist arrived before the binding.
                if (autoPlayTrack>=0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack=-1;
                    playOnReady=false;
                }
                else if (playOnReady)
                {
                    playTrackAt(0);
                    playOnReady=false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference, which is why
            // playTrackAt checks serviceBound before rebinding.
            serviceBound=false;
        }
    };

    private ServiceConnection cacheConnection=new ServiceConnection(){

        @Override public void onServiceConnected(ComponentName compName,
                                                 IBinder svcBinder){
            // On connect it selects audio_cache.dat, then calls mergeAndDelete with this screen's
            // own cache file name.
            audioCacheService=(AudioCacheService)((ServiceBinder)svcBinder).serviceRef.get();
            cacheServiceBound=true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio48815_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound=false;
            serviceTask=null;
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker=new Blinker(new Runnable()
    {
        // Each tick flips the current time label between visible and invisible, which makes a
        // paused position blink.
        @Override
        public void run()
        {
            if (currentTimeView!=null){
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn=!blinkOn;
            }
        }
    });

    private void startBlinking()
    {
        if (blinker!=null)
        {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after stopping, the label is left
     * visible, whatever phase the blink was in.
     */
    private void stopBlinking()
    {
        if (blinker!=null && currentTimeView!=null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the player
     * state, off the main thread. It returns true when any entry changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute, because it is used without
     * a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object,Void,Object>
    {
        Audio48815 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updateList=false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean wifiAvailable = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playStateItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = activity.playlist.size();

                    // Cancellation is checked on every iteration, so cancel(true) in onStop ends
                    // the loop early.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrentItem = item.isSameTrack(playStateItem);
                            if (activity.audioCacheService.hasEntry(cacheKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(cacheKey);
                                // A retained entry loses retain when caching is not allowed or its
                                // file is gone. A downloaded entry without retain becomes retained
                                // when its file exists, and is reset to NONE when it does not.
                                if (cachedItem.retain) {
                                    if (!(storageAvailable && activity.fileExistsInCache(cachedItem.fileName))) {
                                        activity.audioCacheService.setRetain(cacheKey,false);
                                        updateList = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.fileExistsInCache(cachedItem.fileName)) {
                                        activity.audioCacheService.setRetain(cacheKey,true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(cacheKey,CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                // Queued entries start downloading once the network is available,
                                // for downloadable items that are not live streams.
                                if (wifiAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(cacheKey,CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // The current track takes the player's state: STREAMING, PLAYING or
                            // PAUSED. In any other player state, continue skips the list update
                            // for that item.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The currently playing track takes the player's state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(cacheKey,CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(cacheKey,CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(cacheKey,CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the disk reconciliation runs; play states
                    // are left as they are.
                    int playlistLength = activity.playlist.size();

                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            if (activity.audioCacheService.hasEntry(cacheKey)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(cacheKey);
                                if (cachedItem.retain) {
                                    if (storageAvailable && activity.fileExistsInCache(cachedItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setRetain(cacheKey,false);
                                } else {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.fileExistsInCache(cachedItem.fileName)) {
                                        activity.audioCacheService.setRetain(cacheKey,true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(cacheKey,CacheItem.CacheState.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return updateList;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The task returns a boxed Boolean. After cancellation the list is not redrawn.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR actions; neither branch changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();

            if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with this screen's modes, sync
     * it with the service and redraw the list. LOADED also saves the list back and refreshes the
     * seek bar, while EXPANDED stops the spinner. NOT_LOADED falls back to expanding from the
     * resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Hand the new playlist to the service unless it is playing a different one
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist=Audio48815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist!=null)
                {
                    playlist=loadedPlaylist;
                    // Keeps the user's current modes instead of the ones stored in the file.
                    playlist.repeatMode=currentRepeatMode;
                    playlist.shuffleMode=currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIndicators();

                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }

                    updateSeekBar();
                    // A service already paused on this list makes the time label blink, matching
                    // the Paused broadcast.
                    if(audioService!=null&&isServicePlaylist()&&audioService.getState()== AudioService.PlaybackState.Paused){
                        startBlinking();
                    }
                }
            }
            else if ("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Hand the new playlist to the service unless it is playing a different one
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist=Audio48815_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist!=null)
                {
                    playlist=loadedPlaylist;
                    playlist.repeatMode=currentRepeatMode;
                    playlist.shuffleMode=currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition=0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("syvito.somaligabay.Audio48815.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString=intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
                if (statusString!=null)
                {
                    // The status names must match PlaylistStatus constants. Only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner started for the expand.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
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
     * Mirrors playback broadcasts in the control bar. Every event is dropped unless the service
     * holds the playlist shown here, so another screen's playback cannot change this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isServicePlaylist())
            {
                // Ignore events sent from other playlists
                return;
            }
            if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action))
            {
                // Extract the state
                String stateString=intent.getStringExtra("syvito.somaligabay.extra.STATE");
                intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state){
                    // Preparing already shows the pause button and resets the scrubber to 0:00,
                    // before playback starts.
                    case Preparing:{
                        if (audioService!=null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset the scrubber & timers
                        if (seekBar!=null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped clears the title unless it is the placeholder; the
                    // NOW_PLAYING_TEXT_CHANGED branch keeps it blank afterwards.
                    case Stopped:{
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText!=null&&!statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused keeps the position visible by blinking the current time label;
                    // Playing and the other states stop the blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }
                // Every state change redraws the rows, so their play state icons follow the
                // service.
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if (adapter!=null) adapter.notifyDataSetChanged();
            }
            else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar!=null){
                    // Store & set the seek progress
                    int progress=intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION",0);
                    // The position broadcast drives the scrubber directly, while progressUpdater
                    // covers the once-per-second ticks.
                    seekBar.setProgress(progress);

                    // Update the text label
                    setCurrentTime(formatTime(progress));
                }
            }
            else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Extract the text
                String nowPlayingText=intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track placeholder.
                if (nowPlayingText==null||nowPlayingText.length()==0)
                {
                    nowPlayingText=getString(R.string.no_track);
                }
                else
                {
                    // Keep the stopped UI from showing a track title
                    if (audioService!=null&&audioService.getState()== AudioService.PlaybackState.Stopped
                            &&statusText!=null&&!statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText="";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action))
            {
                // No current actions needed for this event
            }
            else if ("syvito.somaligabay.broadcast.ERROR".equals(action))
            {
                // Extract the error message
                String errorMessage=intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
                if (errorMessage!=null)
                {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }
}
