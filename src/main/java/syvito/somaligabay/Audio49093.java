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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * Audio activity that shows a playlist and controls playback through AudioService.
 */
public class Audio49093 extends AndromoActivity implements View.OnClickListener,
						                                      PlaylistAdapter.ItemClickListener,
						                                      PlaylistAdapter.ContextMenuListener {
	private static boolean sInitialized = true;
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with a
	 * fixed key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Holds the toolbar swatch color once onToolbarSwatchReady receives one other than -1; it is
	 * painted as the background of the music controls.
	 */
	private int swatchColor;
	/**
	 * Starting value only; applyThemeColors replaces it. It tints play, pause, prev and next, the
	 * title and both time labels, and an indicator whose mode is on.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators while their mode is off. applyThemeColors derives
	 * it from activeColor through ThemeUtils.getSecondaryColor when a toolbar theme exists, and
	 * otherwise sets it equal to activeColor.
	 */
	private int inactiveColor  = 0xdfffffff;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Local (in-process) broadcast manager. The three receivers are registered on it in onStart
	 * and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cached lazily. Either onCreate or updatePlayPauseButtons looks it up, and
	 * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set to null in onStop and in playTrack. A null here makes updatePlaybackUi rewrite the title
	 * from the service, and it makes setTrackTitle look the view up again.
	 */
	private TextView titleView;
	/**
	 * Found again on each updatePlaybackUi call and cleared in onStop. Between onStop and the next
	 * onStart, the position broadcast handler and progressUpdater see null and skip their updates.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * The activity's own playlist. It can be swapped for the service's copy in onServiceConnected,
	 * or for the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in onServiceConnected. onStop unbinds without clearing it; only
	 * onDestroy sets it to null, so code after onStop can still see the old instance.
	 */
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested stops onStart from
	 * calling bindService a second time while a bind is still pending. onStop resets both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Playlist index of a system-sound request that is waiting on a permission; -1 means none is
	 * waiting.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
	 * no_track string to decide whether the title may be replaced.
	 */
	private String statusText;
	/**
	 * A single Toast reused by showToast, so a quick second message replaces the text of the first
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * These flags gate their context-menu entries twice: once when the menu is built and again
	 * when an entry is selected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;

	/**
	 * When true, the share item is pinned to the toolbar; when false, onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareAsAction = false;
	/**
	 * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
	 * enables the refresh action, the reload in onRestart and the save in onStop, and it survives
	 * rotation through the bundle.
	 */
	private boolean playlistExpandable;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cleared in onCreate. When true, refreshAdapter or onServiceConnected starts FIRST_TRACK,
	 * subject to their own conditions.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Flipped by the blinker runnable on each tick, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that constructs the activity. Track-info callbacks post their dialog
	 * and toast work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; it stays -1 if no default display is returned.
	 */
	private int lastRotation = -1;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Context-menu group (1, 2 or 3) of a waiting system-sound request. It also serves as the
	 * permission request code, so onRequestPermissionsResult can route by group. The value -1
	 * means no request is waiting.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Set by cacheConnection. Wherever cacheService is null, the context-menu handlers start
	 * AudioCacheService with an intent instead, or skip the action.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader metadataTask;
	/**
	 * App id used for the fallback share text. onCreate fills it in only while it is still -1.
	 */
	int defaultSourceId = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once, by
	 * either refreshAdapter or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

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

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with a fixed key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio49093_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventKey() {
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Sets up the controls and the list, restores the saved state and
	 * loads or creates the playlist.
	 * @param savedInstanceState the saved state, or null.
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio49093_activity_title);

		// The music controls arrive through a ViewStub whose layout is chosen here. Setting the
		// inflated id to View.NO_ID leaves the inflated root with the id from its own layout
		// instead of one imposed by the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each control is looked up and given a listener only if it is present, so a layout
		// without one of these buttons still works. All the buttons share the onClick dispatch by
		// view id.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

		// The layout must contain R.id.recycler, because the next line dereferences it without a
		// check. Fixed size tells RecyclerView that content changes do not resize the list itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app id is looked up only while the field still holds its -1 default.
		if (defaultSourceId == -1) defaultSourceId  = AppInfo.getAppId(this);
		boolean trackInfoPending;

		// On recreation, trackInfoPending becomes true when the track-info dialog was open or a
		// track-info fetch was in progress (pendingTrack was saved). Later this makes the playlist
		// load pass 0 as the maximum age instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved title text so the label survives rotation.
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the same
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Has a playlist been loaded or is one in progress?
		if (!Audio49093_PlaylistManager.isLoadingOrExpanding(this)) {
			// Runs only when the manager is neither loading nor expanding. Manager-backed
			// playlists are requested with a maximum age of 24*60*60*1000 = 86,400,000 ms. When
			// track info was showing or pending, 0 is passed instead.
			playlistExpandable = (Playlist.isExpandable(this, R.array.Audio49093_track_types,
					R.array.Audio49093_track_files));

			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? (24 * 60 * 60 * 1000L) : 0);
			} else {
				// Create the playlist from the resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// Relative folder for the playlist's files. onPrepareDialog later prefixes asset
				// paths with the playlist's folder when it reads tags.
				expander.folder = "Audio49093/playlist_7";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio49093_track_files,
						R.array.Audio49093_track_titles,
						R.array.Audio49093_track_descriptions,
						R.array.Audio49093_track_types);
				// The playlist is still null at this point, so getShuffleMode and getRepeatMode
				// take their values from SharedPreferences.
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				// The class name serves as the playlist id.
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();
				refreshAdapter();
			}
		} else {
			// A manager operation is already running, for example when a load is still in
			// progress. playlistExpandable is recomputed only on a fresh start; after rotation the
			// bundle value restored above is kept.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio49093_track_types,
						R.array.Audio49093_track_files);
			}

			if (Audio49093_PlaylistManager.isExpanding(this)) {
				// If the menu does not exist yet, startRefreshAnimation only records
				// progressPending, and onCreateOptionsMenu starts the spinner later.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad banner if available.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// lastRotation stays -1 when no display is returned.
		if (display != null) lastRotation = display.getRotation();

		// -1 asks applyThemeColors to take the active color from the toolbar theme.
		applyThemeColors(-1);
    }

	/**
	 * Colors the music controls.
	 * @param color the active color, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int color) {
		// -1 is the sentinel for "use the theme". If no toolbar theme resolves (id 0), activeColor
		// keeps whatever value it had before.
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}

		// inactiveColor starts equal to the active color and is replaced by the theme's secondary
		// color when a toolbar theme exists.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}

		// Apply theme colors to UI elements.
		ImageView imageView;

		// SRC_IN paints the color over the icon's opaque pixels. The transport buttons use the
		// active color; the shuffle and repeat indicators start with the inactive one until their
		// update methods recolor them.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView;

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(activeColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(activeColor);

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * Applies the toolbar swatch colors to the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int activeColor) {
		// -1 means no swatch was extracted. The background is left as it is, but the controls are
		// still recolored below. If activeColor is also -1, applyThemeColors falls back to the
		// toolbar theme.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			// Update the background color of the music controls.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(this.swatchColor);
		}

		applyThemeColors(activeColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
		super.onStart();

		// Re-read on each start, so a changed preference takes effect after returning to the
		// activity.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds at most once per start/stop cycle. BIND_AUTO_CREATE creates the service if it is
		// not running, and onServiceConnected finishes the setup.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and sets the field to null, so every onStart registers exactly one instance.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			// Listens for the load, failure, save, expand and error results that the playlist
			// manager broadcasts for this activity's playlist.
			IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// If the service is not connected yet, this shows the idle state; onServiceConnected calls
		// it again once binding completes.
		updatePlaybackUi();
	}

	/**
	 * Called after onStop() if the activity is re-started
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are refreshed on restart. An EXPANDED status triggers a
		// new expansion; a SAVED status loads the file if it is under a day old. Any other status
		// changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio49093_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
	 * Saves the list position when the activity pauses.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the current playlist position
		saveListPosition();
		// Cleared on every pause, so it reads true only between a retain request and the next
		// onPause.
		retainingInstance = false;
	}

	/**
	 * If the content ad banner didn't load earlier, try loading it now.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// If the content ad banner didn't load earlier, try loading it now.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called just before the activity stops running.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Only need to save the playlist if it came from the network.
		if (playlistExpandable && !Audio49093_PlaylistManager.isSavingOrExpanding(this)) {
			// Only a playlist that came through the playlist manager is written out, and only while
			// the manager is neither saving nor expanding.
			savePlaylist();
		}

		// Shut down any temporary tasks.
		if (cacheSyncTask != null) {
			// cancel(true) also interrupts the background thread if the task is running.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind the Audio service.
		if (serviceBound) {
			// The flags are reset only after unbinding, so the next onStart binds again.
			// audioService itself is kept until onDestroy.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unregister the broadcast receiver.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister all other broadcast receivers.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Don't hold on to the Views in the layout.
		titleView = null;
		// titleView and seekBar are cleared so the next start finds fresh views. With seekBar
		// null, progressUpdater stops reposting itself and position broadcasts are ignored.
		seekBar = null;
		// Restores the time label to visible, so it is not left hidden by the blinker.
		stopBlinking();
		stopRefreshAnimation();
	}

	/**
	 * Called when the activity is shutting down.
	 */
	@Override
	public void onDestroy() {
		// Cancel the track info task if necessary.
		if (trackInfoTask != null) {
			// Stops a tag or stream fetch whose callback would otherwise post dialogs to a
			// destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Free references to audio objects
		pendingTrack = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Called before the configuration changes are applied.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

		// pendingTrack is saved only when non-null. On restore its presence alone marks a fetch as
		// pending.
		if (pendingTrack != null) bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise no offset is stored and the restore defaults it to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressPending);
		bundle.putBoolean("NeedRefreshAction", refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Expands the current playlist
	 */
	private void expandPlaylist() {
		// The intent is built on the application context, so it does not hold the activity.
		Intent intent = new Intent("syvito.somaligabay.Audio49093.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio49093_PlaylistManager.class);

		Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
		expanderBuilder.folder = "Audio49093/playlist_7";
		expanderBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
		expanderBuilder.shuffleMode = getShuffleMode();
		expanderBuilder.repeatMode = getRepeatMode();
		expanderBuilder.id = getClass().getName();

		// The template playlist is handed over through the manager's static slot before the
		// service starts; PLAYLIST_EXPANDED reads the result back from the same slot.
		Audio49093_PlaylistManager.setLastPlaylist(expanderBuilder.build());

		// Passes resource ids rather than arrays. The result is saved under the same file name
		// that loadPlaylist and savePlaylist use.
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio49093_track_files);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio49093_track_titles);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio49093_track_descriptions);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio49093_track_types);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio49093_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// The spinner is stopped by PLAYLIST_EXPANDED or by an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist in the list and starts any pending autoplay.
	 */
	private void refreshAdapter() {
		// Does nothing before the views exist.
		if (recyclerView == null) return;

		// Set the list adapter to show the current playlist.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later calls only swap the playlist it shows.
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio49093);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore the playlist to its saved position.
		restoreListPosition();

		// Autoplay if necessary.
		if (playlist != null && audioService != null) {
			// Autoplay runs only once both the playlist and the service exist; otherwise
			// autoPlayTrack waits for onServiceConnected. Example: with autoPlayTrack 3 and the
			// service paused on another playlist, track 3 plays. If the service is paused on this
			// same playlist, nothing plays, but autoPlayTrack is still reset to -1.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
				    (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (autoPlayPending) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
					    (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(FIRST_TRACK);
					}
				} else {
					// Don't reset auto play in case it's still pending.
					return;
				}
			}
			// Reached after an explicit autoplay or a pending one, so neither is retried later.
			autoPlayPending = false;
		}
	}

	/**
	 * Called when the user clicks (or taps) an item in the list.
	 * Plays the selected track.
	 */
	@Override
	public final void onItemClick(int index) {
		// A negative index means no row, so nothing is played or logged.
		if (index < 0) return;

		playTrack(index);

		String eventKey = getAnalyticsEventKey();
		String action = getActivityTitleForAnalytics();
		// The analytics event uses fixed category, action and label strings.
		Analytics.logEvent("Audio", "Play", "Audio49093");
	}

	/**
	 * Calls the AudioService to play the specified item.
	 * @param index the 0-based index of the item in the playlist.
	 */
	private void playTrack(int index) {
		// Tell the Playlist which item is currently selected.
		if (playlist != null) playlist.setCurrentIndex(index);

		// The playlist's current index is set before the adapter lookup. If the adapter has no
		// item at that index, the selection still moves but nothing is sent to the service.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
		if (item == null) return;

		// Start playing the selected item.
		if (audioService != null) {
			// Replace the service's copy of the current playlist.
			audioService.setPlaylist(playlist);
			// The service starts the selected track from position 0 with auto-resume off, and the
			// play intent carries only the track index.
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// The action and the target class both come from the running service instance, so the
			// intent reaches the same service class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached view makes the next updatePlaybackUi take the title from the
			// service's now-playing text.
			titleView = null;

			// After onStop the old service reference remains but the binding is gone. In that case
			// this binds again with the same play intent, and onServiceConnected refreshes the
			// controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Gets the preferences used for saving the shuffle and repeat mode values.
	 * @return the preferences object.
	 */
	private SharedPreferences getPrefs() {
		// A named preferences file for the shuffle and repeat settings, separate from the
		// per-activity getPreferences file that holds the list position.
		return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Makes the specified RepeatMode active and updates the setting in SharedPreferences
	 * @param repeatMode the new RepeatMode. Cannot be null.
	 * @param toastMessage the toast message to display. May be null.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode is applied to the service, the activity playlist and the indicator before it is
		// stored. The key matches the REPEAT_MODE constant that getSavedRepeatMode reads, and
		// commit writes synchronously.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Makes the specified ShuffleMode active and updates the setting in SharedPreferences
	 * @param shuffleMode the new ShuffleMode. Cannot be null.
	 * @param toastMessage the toast message to display. May be null.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The activity playlist is reshuffled each time SHUFFLE is applied, including when
			// shuffle was already on.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is shuffled only when hasSameOrder reports that it differs from
			// the activity playlist, or when the activity has no playlist. When both already share
			// one order, it is not shuffled a second time.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE, the same key getSavedShuffleMode reads.
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	/**
	 * Gets the current RepeatMode.
	 * @return Gets the current RepeatMode setting.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns OFF when nothing is stored, so the playlist or service
		// fallback is reached only if getPrefs returns null.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.repeatMode;
			else if (audioService != null) mode = audioService.getRepeatMode();
			else mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Gets the current ShuffleMode.
	 * @return Gets the current ShuffleMode setting.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) mode = playlist.shuffleMode;
			else if (audioService != null) mode = audioService.getShuffleMode();
			else mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Gets the current RepeatMode from SharedPreferences
	 * @return the current RepeatMode setting
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields OFF. valueOf throws IllegalArgumentException if the stored text
			// is not a RepeatMode constant name.
			String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Gets the current ShuffleMode setting from SharedPreferences
	 * @return the current ShuffleMode setting.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant
			// makes valueOf throw.
			String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(value);
		}
		return mode;
	}

	/**
	 * Restores the playlist view to the position last saved by saveListPosition()
	 */
	private void restoreListPosition() {
		final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			// Defaults to row 0 when no position has been saved. The scroll is skipped while the
			// layout manager is missing.
			final int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the position of the first currently visible item in the list.
	 */
	private void saveListPosition() {
		if (layoutManager == null) return;

		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, which
		// is then stored as 0.
		int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// If no item is completely visible, default to item zero
		if (currentIndex == -1) currentIndex = 0;

		final SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);

				// Save the player state
				if (playlist != null) {
					// The playlist's player state name and current index are written in the same
					// commit as the list index.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item stays in the menu only when shareAsAction is set, and then it is pinned
		// to the toolbar with its icon.
		if (shareAsAction) {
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
		
		// The refresh item exists only for manager-backed playlists, and it is kept in
		// refreshMenuItem for the spinner. progressPending replays a spinner that was requested
		// before the menu existed.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Check the current shuffle mode in the submenu.
    	MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null) {
				// Every ShuffleMode other than SEQUENTIAL checks the "on" entry.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
				                      R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}

		// Check the current repeat mode in the submenu.
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Starts at "off", so a RepeatMode not named in the switch also checks the "off"
				// entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:  itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem item = submenu.findItem(itemId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// The shuffle entries leave result false, so those items are also passed to
    	// super.onOptionsItemSelected.
    	boolean result = false;

    	switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// Indicate that the feature is not supported.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			}

			case R.id.shuffle_mode_off: {
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off: {
				// Repeat changes take effect only once a playlist exists; otherwise the item is
				// passed on to the superclass.
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			// The list position is saved first, so restoreListPosition in refreshAdapter returns
			// to it after the new playlist arrives.
			case R.id.refresh: {
				// Reload the playlist.
				saveListPosition();
				expandPlaylist();

				String eventKey = getAnalyticsEventKey();
				String action = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio49093");

				result = true;
				break;
			}

			case R.id.share: {
				// Get a Share message based on the track that is currently playing/paused.
				String shareMsg = "";

				// Example: with the service holding a track whose now-playing text is "X" and a
				// shareable uri u, the message is listening_to("X") followed by a space and u. If
				// the text equals the no_track string, only u is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareMsg.length() > 0) shareMsg += " ";
						shareMsg += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a service track, the selected playlist item is described by
					// getTrackDisplayText.
					shareMsg = getTrackDisplayText(playlist.getCurrentItem());
				}

				// An empty message falls back to naming the app.
				if (shareMsg.length() == 0) {
					shareMsg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
				}

				// Create the send intent.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

				startActivity(shareIntent);

				result = true;
				break;
			}

			// Asks the service to stop by starting it with its stop action.
			case R.id.stop: {
				// Turn off playback.
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				result = true;
				break;
			}

			default:
				break;
		}

		// The item counts as handled if this method acted on it or the superclass did.
		if (result || super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true if the AudioService is using this activity's playlist.
	 * @return true if the service's playlist matches this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		// True only when a service is bound, a playlist exists, and the service reports that it
		// holds the same playlist.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
		// Positions outside the playlist produce no menu.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);

		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// The group id encodes the action and the item id encodes the row, which
			// onContextItemSelected decodes.
			contextMenu.add(CONTEXT_MENU_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry appears only when the ringtone flag is set and hasTelephony reports a
		// phone.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(CONTEXT_MENU_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			contextMenu.add(CONTEXT_MENU_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			contextMenu.add(CONTEXT_MENU_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			contextMenu.add(CONTEXT_MENU_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem menuItem) {
    	boolean result = true;
    	// The menu item id carries the playlist index, because onCreateContextMenu() adds every
    	// entry with the row position as its id. An id of -1 goes straight to the superclass.
    	int itemIndex = menuItem.getItemId();

    	if (itemIndex != -1) {
			int groupId = menuItem.getGroupId();

			switch (groupId) {
				case CONTEXT_MENU_RINGTONE_GROUP: {
					// Each system-sound group rechecks its flag. It then either goes on to the
					// storage permission check or first asks for the right to write system
					// settings, keeping the group and index as the pending request.
					if (!ringtoneEnabled) break;

					if (canWriteSettings()) checkStoragePermission(CONTEXT_MENU_RINGTONE_GROUP, itemIndex);
					else requestSettingsPermission(CONTEXT_MENU_RINGTONE_GROUP, itemIndex);

					break;
				}

				case CONTEXT_MENU_NOTIFICATION_GROUP: {
					if (!notificationEnabled) break;

					if (canWriteSettings()) checkStoragePermission(CONTEXT_MENU_NOTIFICATION_GROUP, itemIndex);
					else requestSettingsPermission(CONTEXT_MENU_NOTIFICATION_GROUP, itemIndex);

					break;
				}

				case CONTEXT_MENU_ALARM_GROUP: {
					if (!alarmEnabled) break;

					if (canWriteSettings()) checkStoragePermission(CONTEXT_MENU_ALARM_GROUP, itemIndex);
					else requestSettingsPermission(CONTEXT_MENU_ALARM_GROUP, itemIndex);

					break;
				}

				case CONTEXT_MENU_SHARE_GROUP: {
					if (!shareEnabled) break;

					// Builds the message the same way the share menu does for a selected track,
					// falling back to the app name when it comes back empty.
					String message = "";
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							message = getTrackDisplayText(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultSourceId));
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

					if (intent != null) startActivity(intent);

					break;
				}

				case CONTEXT_MENU_TRACK_INFO_GROUP: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							// pendingTrack must be set before showDialog, because onPrepareDialog
							// reads it to start the fetch.
							pendingTrack = item;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

					break;
				}

				case CONTEXT_MENU_PLAY_GROUP: {
					// The play and stream groups are handled the same way: the row is played and
					// an analytics event is logged.
					playTrack(itemIndex);

					String eventKey = getAnalyticsEventKey();
					String action = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio49093");

					break;
				}

				case CONTEXT_MENU_STREAM_GROUP: {
					playTrack(itemIndex);

					String eventKey = getAnalyticsEventKey();
					String action = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio49093");

					break;
				}

				case CONTEXT_MENU_PAUSE_GROUP: {
					// Pause is sent only when the service is using this playlist and the chosen
					// row is its current track.
					boolean playPaused = isPlayingPlaylist();
					if (audioService != null && playlist != null &&
 							playPaused && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}

					break;
				}

				case CONTEXT_MENU_STOP_GROUP: {
					boolean stop = isPlayingPlaylist();
					if (audioService != null && playlist != null &&
							stop && playlist.isCurrentIndex(itemIndex)) {
						// Stop follows the same conditions as pause, with the stop action.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}

					break;
				}

				case CONTEXT_MENU_RESET_GROUP: {
					boolean stop = isPlayingPlaylist();
					if (audioService != null && playlist != null) {
						// Example: for the current track of the playing playlist, the player seeks
						// to 0 and any cached progress is cleared. For another row, only the
						// cached progress is cleared, and only if the cache service is bound. In
						// either case the list is redrawn when something was reset.
						boolean reset = (stop && playlist.isCurrentIndex(itemIndex));
						if (reset) {
							// Rewind the current track.
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							}
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(itemIndex), 0);
							reset = true;
						}

						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case CONTEXT_MENU_CANCEL_GROUP: {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}

					break;
				}

				case CONTEXT_MENU_DOWNLOAD_GROUP: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						// Only downloadable items that are not live streams are queued. A bound
						// cache service is called directly; otherwise the download service is
						// started with autoplay off.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item.uri);
							} else {
								Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
								intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);

						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Each PendingIntent below gets its own request code from
							// RequestCodes.next.
							int intentId = RequestCodes.next();

							Playlist p = playlist;
							String title = item.title;
							// The play intent carries the index, playlist id, manager prefix and
							// title, plus a pending load intent for the saved playlist file. This
							// lets it be fired after the download without this activity's objects.
							Intent intent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
							if (p != null) intent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", p.id);
							intent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio49093_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) intent.putExtra("syvito.somaligabay.extra.TITLE", title);

							Intent loadIntent = Audio49093_PlaylistManager.createLoadIntent(this, "Audio49093_playlist.json");
							PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							intent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", loadPending);

							PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);

							// A null PendingIntent means the service cannot be started, which is
							// reported with a toast.
							if (pendingIntent != null) {
								if (cacheService != null) {
									// The bound cache service takes the PendingIntent directly.
									// The unbound path passes it as an extra together with an
									// autoplay flag.
									cacheService.downloadFile(item.uri, false, true, pendingIntent);
								} else {
									// The cache service isn't bound; start it directly.
									intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
									intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
									intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								String eventKey = getAnalyticsEventKey();
								String action = getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio49093");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_DELETE_GROUP: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							if (cacheService != null) {
								// Deletes the cached file, either through the bound service or by
								// starting it with the delete action.
								cacheService.deleteFile(item.uri);
							} else {
								// The cache service isn't bound; start it directly.
								Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}

					break;
				}

				default: {
					// Unknown groups go to the superclass, which decides the returned value.
					result = super.onContextItemSelected(menuItem);
					break;
				}
			}
		} else {
			result = super.onContextItemSelected(menuItem);
		}

		return result;
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE permission if necessary, otherwise
	 * sets the system sound right away.
	 * @param ringtoneType the context menu group of the requested sound.
	 * @param trackIndex the 0-based index of the ringtone in the playlist.
	 */
	private void checkStoragePermission(int ringtoneType, int trackIndex) {
		// The request is recorded first, so the dialog listeners and onRequestPermissionsResult
		// can find it.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When the system advises showing a rationale, the app's own dialog is shown first.
			// Its positive button requests the permission with pendingRingtoneType as the request
			// code, so the result is routed by the context-menu group.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int item) {
						switch (item) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Ask the system to show its permission dialog.
								ActivityCompat.requestPermissions(Audio49093.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// Reset the pending request.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Reset the pending request.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
			} else {
				// Ask the system to show its permission dialog.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}

			return;
		}

		// The permission is already granted, so the sound is set now. Group 1 (ringtone) maps to
		// type 1, group 2 (notification) to type 2, and group 3 (alarm) to type 4.
		switch (ringtoneType) {
			case CONTEXT_MENU_RINGTONE_GROUP:      setSystemSound(trackIndex, 1); break;
			case CONTEXT_MENU_NOTIFICATION_GROUP:  setSystemSound(trackIndex, 2); break;
			case CONTEXT_MENU_ALARM_GROUP:         setSystemSound(trackIndex, 4); break;
			default: break;
		}

		// Cleared after an immediate set, since no result callback will follow.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Displays a permission request dialog.
	 * @param message the request message to display.
	 * @param onClickListener the listener for the button clicks.
	 * @param onCancelListener the listener for the cancel operation.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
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
		// If request is cancelled, the results array will be empty.
		switch (requestCode) {
			// An empty grantResults array counts as a denial. The same group-to-type mapping as in
			// checkStoragePermission applies.
			case CONTEXT_MENU_RINGTONE_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, 1);
				}
				break;
			}

			case CONTEXT_MENU_NOTIFICATION_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, 2);
				}
				break;
			}

			case CONTEXT_MENU_ALARM_GROUP: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSystemSound(pendingTrackIndex, 4);
				}
				break;
			}

			// Request codes that are not context-menu groups are passed to the superclass.
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
		}
	
		// Reset the pending request.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Displays a dialog requesting WRITE_SETTINGS permission.
	 * @param ringtoneType the context menu group of the requested sound.
	 * @param trackIndex the pending playlist index.
	 */
	private void requestSettingsPermission(int ringtoneType, int trackIndex) {
		// Stored so onActivityResult can resume the request after the settings screen closes.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the system settings screen for this app.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						startActivityForResult(intent, REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						// Reset the pending request.
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Reset the pending request.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	/**
	 * Returns true if the app has been granted the right to write to system settings.
	 * @return whether the app can write to system settings.
	 */
	private boolean canWriteSettings() {
		// Below Android M this right needs no runtime grant, so it counts as available.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
								Settings.System.canWrite(this) : true);
	}

	/**
	 * Shows the Shoutcast info of the specified track in the track info dialog.
	 * @param item the track.
	 * @param info the stream info.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// This may be called from a background task's callback, so only field clears happen here.
		// The dialog work is posted to the handler.
		trackInfoTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog discards the cached progress dialog, so the next showDialog
					// builds it again.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setShoutcastTrackInfo(item, info);
					// A new result starts the info view at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isDifferentHtml(item.uri);
				}
			});
		}
	}

	private boolean isDifferentHtml(String html) {
		// True for a non-null value that differs from the last one recorded in lastBadHtml.
		// onPrepareDialog skips the network fetch for a stream whose uri matches it.
		return (html != null && !html.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Both OK and cancel clear the flag, so the saved state does not
								// reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch only while a task is
						// still running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/** Called on show() to update the dialog before displaying it */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Because the dialog is created only once, and reused, its content must be updated here.
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:   {
				// The dialog is created once and reused, so its text is filled on every show, and
				// only while showingTrackInfo is set.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title falls back to the track_has_no_title string.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					// Each optional field shows its heading, separator line and text together when
					// its value is non-empty, and hides all three otherwise.
					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (labelView != null) labelView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog lays out. It
							// happens only when a description is shown, which restores the offset
							// saved across rotation.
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
						if (labelView != null) labelView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO: {
				if (pendingTrack != null) {
					final AudioItem track = pendingTrack;
					// Live streams fetch stream info; other tracks read their tags.
					if (track.type.isLiveStream()) {
						// Shoutcast stream.
						if (isDifferentHtml(track.uri)) {
							pendingTrack = track;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
								final AudioItem item = track;

								@Override
								public final void onResult(final ShoutcastInfo shoutcastInfo) {
									loadTrackInfo(item, shoutcastInfo);
								}

								@Override
								public final void onError(final String html, final int code) {
									// For the two error codes tested, the html value is
									// remembered, so the next request for that stream takes the
									// empty-info path.
									if (code == -3 || code == -1) {
										lastBadHtml = html;
									}
								}
							});
							// Stored so the progress dialog's cancel listener and onDestroy can
							// cancel it.
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(track.uri);
						} else {
							loadTrackInfo(track, ShoutcastInfo.empty());
						}
					} else {
						// Audio file.
						pendingTrack = track;
						TrackInfoListener callback = new TrackInfoListener() {
							final AudioItem item = track;

							@Override
							public final void onTrackInfo(final TrackInfo tags) {
								// The task finished, so both references are cleared before the
								// dialog work is posted to the handler.
								trackInfoTask = null;
								pendingTrack = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Dismiss the dialog.
											removeDialog(DIALOG_GETTING_TRACK_INFO);

											if (tags != null) {
												String title = tags.title;
												// An empty or missing title tag falls back to the
												// playlist item's title. The Shoutcast row is
												// emptied so it stays hidden for files.
												trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
												trackInfoArtist = tags.artist;
												trackInfoAlbum = tags.album;
												trackInfoYear = tags.year;
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												showingTrackInfo = true;
												showDialog(DIALOG_SHOW_TRACK_INFO);
											} else {
												// A null tags object means no metadata could be
												// read, which is reported with a toast.
												Toast.makeText(Audio49093.this, R.string.unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
											}
										}
									});
								}
							}
						};

						if (track.isAsset()) {
							// Asset file.
							AssetInfoTask assetInfoLoader = new AssetInfoTask(callback);
							trackInfoTask = assetInfoLoader;

							try {
								// Asset paths are prefixed with the playlist folder. Example:
								// folder "Audio49093/playlist_7" and uri "a.mp3" give
								// "Audio49093/playlist_7/a.mp3". An empty or null folder leaves
								// the uri as it is.
								String trackPath = track.uri;
								String folderName = playlist != null ? playlist.folder : null;
								if (folderName != null && !"".equals(folderName)) {
									trackPath = folderName + "/" + trackPath;
								}
								// openFd throws IOException when the asset cannot be opened; the
								// catch clears the task state and posts a dismissal and a toast.
								assetInfoLoader.execute(getAssets().openFd(trackPath));
							} catch (IOException ioe) {
								// Failed to open asset file.
								ioe.printStackTrace();
								
								trackInfoTask = null;
								pendingTrack = null;
								
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Dismiss the dialog.
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											
											Toast.makeText(Audio49093.this, R.string.unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						} else {
							// Internal, external, or network file.
							RemoteInfoTask remoteInfoLoader = new RemoteInfoTask(callback);
							trackInfoTask = remoteInfoLoader;
							// Any non-asset uri is handed to the remote reader as a string.
							remoteInfoLoader.execute(track.uri);
						}
					}
				} else {
					// With no pending track the progress dialog is dismissed right away and an
					// error is shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								// Dismiss the dialog.
								removeDialog(DIALOG_GETTING_TRACK_INFO);

								Toast.makeText(Audio49093.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
			}

			default: { break; }
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Process the user's permission choice.
		switch (requestCode) {
			case REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS: {
				// The outcome is decided by canWriteSettings, not by resultCode. When the right
				// was granted and a request is waiting, the flow continues with the storage
				// permission check.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						checkStoragePermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					// Reset the pending operation.
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}

			default: break;
		}

		// Every result, handled here or not, is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true unless the device reports that it has no phone.
	 * @return true if the phone can be used.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
		// having none.
		return (telephonyManager == null ||
		        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Calls SetRingtoneService to set the specified item as a system sound.
	 * @param index the 0-based index of the item in the playlist.
	 * @param ringtoneType the type of sound to set (1 ringtone, 2 notification, 4 alarm).
	 */
	private void setSystemSound(int index, int ringtoneType) {
		// The checks run in this order: external storage, playlist, valid index, not a live
		// stream, then a phone for ringtones. Each failure shows its own toast.
		if (!isStorageMounted()) {
			// Unable to set the sound because there is no external storage.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// A phone is required only for type 1 (ringtone); notification and alarm sounds
				// are set on any device.
				if (hasTelephony() || ringtoneType != 1) {
					Intent intent = new Intent(this, SetRingtoneService.class);
					// The service receives the item, the playlist folder and the numeric sound
					// type.
					intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					// Unable to set a ringtone on a device without a phone.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String name = "";

		switch (ringtoneType) {
			case 1:  name = getString(R.string.ringtone); break;
			case 2:  name = getString(R.string.notification_sound); break;
			case 4:  name = getString(R.string.alarm_sound); break;
			// Only types 1, 2 and 4 have names; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return name;
	}

	/**
	 * Returns true if the device's external storage is mounted.
	 * @return true if the external storage is available.
	 */
	private static boolean isStorageMounted() {
		// True only when the external storage state is exactly MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the share text for the specified track.
	 * @param item the track to describe.
	 * @return the share text.
	 */
	private String getTrackDisplayText(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String albumName = item.album;
				String yearName = item.year;
				String composerName = item.artist;
				// Example: title "T", album "A", empty year and artist "C" give "T (A, C)". With
				// only year "Y" the result is "T (Y)". With none of the three, the title stays
				// bare. A shareable uri is then appended after a space.
				boolean showAlbum = (albumName != null && albumName.length() > 0);
				boolean showYear = (yearName != null && yearName.length() > 0);
				boolean showComposer = (composerName != null && composerName.length() > 0);

				if (showAlbum || showYear || showComposer) {
					title = title + " (";

					if (showAlbum) {
						title += albumName;
						if (showYear) title += ", " + yearName;
						if (showComposer) title += ", " + composerName;
					} else if (showYear) {
						title += yearName;
						if (showComposer) title += ", " + composerName;
					} else if (showComposer) {
						title += composerName;
					}

					title = title + ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) title = title + " ";
					title += item.uri;
				}

				trackInfo = title;
			} else {
				// A track without a title is described by its uri alone, or by nothing if the uri
				// is also empty.
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, so a null item gives that
		// string with an empty argument.
		String message = getString(R.string.listening_to, trackInfo);
		return message;
	}

	/**
	 * Handles onClick events for the control buttons.
	 * @param v the View or Button that was clicked.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) return;

		switch (v.getId()) {
			case R.id.play: {
				// Plays the playlist's current index, or 0 when there is no playlist, after
				// handing the playlist to the service.
				if (audioService != null) {
					// Replace the service's copy of the current playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventKey = getAnalyticsEventKey();
					String action = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio49093");
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				break;
			}

			case R.id.stop: {
				if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				break;
			}

			case R.id.prev: {
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				// Next mirrors prev; a local move passes MANUAL as the reason for advancing.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					// Shuffle is off. Switch it on.
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					// Shuffle is on. Switch it off.
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

				break;
			}

			case R.id.indicator_repeat: {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a
				// toast at each step.
				switch (repeatMode) {
					case OFF:        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK:  applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
					default: break;
				}

				break;
			}
		}
	}

	/**
	 * Starts an animation for the Refresh action item in the ActionBar.
	 */
	private void startRefreshAnimation() {
		// Expanding the refresh item's action view shows the spinner. Without a menu item the
		// request is kept in progressPending until onCreateOptionsMenu runs.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Stops the animation for the Refresh action item in the ActionBar.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when no menu item exists, so a spinner requested earlier is not replayed.
		progressPending = false;
	}

	/**
	 * Updates the seek bar, the time labels, the title and the buttons from the service.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live controls are shown only when the service is playing this activity's playlist;
			// otherwise the else branch resets everything to idle.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The seek bar's maximum is the track duration, in the same units the service
					// reports for the position.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, no status text exists, or
					// it reads no_track, so other text already on the title is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentTime = audioService.getCurrentPosition();
					// -1 means the position is unknown, and the default time text is shown
					// instead.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText(DEFAULT_CURRENT_TIME);
					}

					final int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText(DEFAULT_TOTAL_TIME);
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater while the track is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek to the position chosen by the user.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Nothing to do.
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Nothing to do.
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The idle state: the seek bar is disabled, the play button shown, the times
				// reset, the title set to no_track, and blinking stopped.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText(DEFAULT_CURRENT_TIME);
				setTotalTimeText(DEFAULT_TOTAL_TIME);
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 * @param maxAgeMillis the maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The maximum age asks the manager not to accept a saved file older than this number of
		// milliseconds.
		Intent intent = new Intent("syvito.somaligabay.Audio49093.PlaylistManager.action.LOAD", null, this, Audio49093_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio49093_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio49093.PlaylistManager.action.SAVE", null, this, Audio49093_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio49093_playlist.json");
		// The playlist goes into the manager's static slot before the save service starts, since
		// the intent carries only the file name.
		Audio49093_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Updates the Play and Pause buttons to match the current state.
	 * @param isPlaying true if the AudioService is currently playing audio.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean pause = false;
		// The pause button is shown only when the service is playing and is using this activity's
		// playlist.
		if (isPlaying && isPlayingPlaylist()) pause = true;

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (pause) playButton.setVisibility(View.GONE);
			else       playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (pause) pauseButton.setVisibility(View.VISIBLE);
			else       pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the shuffle indicator to match the specified value.
	 * @param shuffleMode the new ShuffleMode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);

					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE keeps the current drawable and only switches it to the active tint.
				case SHUFFLE: {
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);

					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat indicator to match the specified value.
	 * @param repeatMode the new RepeatMode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);

					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					// Single-track repeat swaps in the repeat-one icon; the other modes use the
					// plain repeat icon.
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);

					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);

					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);

					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Displays a toast message
	 * @param message the string to display
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) return;

		// One Toast is created and then reused, with its text replaced before each show.
		if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Sets the value displayed for the total track time.
	 * @param timeString the formatted time
	 */
	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(timeString);
	}

	/**
	 * Sets the value displayed for the current track time.
	 * @param timeString the formatted time.
	 */
	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(timeString);
	}

	/**
	 * Sets the read-only text box used to display the name of the current track
	 * @param trackName the name of the track
	 */
	private void setTrackTitle(String trackName) {
		// statusText is updated even when the view is missing, so the saved state still carries
		// the text.
		statusText = trackName;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(trackName);
	}

	private void stopBlinking() {
		// Visibility is restored only when the time view has been cached.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true if the cached file exists.
	 * @param fileName the name of the cached file.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		// Needs a bound cache service and a non-empty name, then checks the resolved file path on
		// disk.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the track info fields from the Shoutcast info of a stream.
	 * @param item the track.
	 * @param info the stream info, or null.
	 */
	private void setShoutcastTrackInfo(AudioItem item, ShoutcastInfo info) {
		// empty() is compared by reference, so the shared empty instance takes the plain-title
		// branch. Example: item "Radio" with song "Song" gives "Radio", two line separators, then
		// "Song".
		if (info != null && info != ShoutcastInfo.empty()) {
			String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + eol + eol + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline (any non-zero status counts as online), current
			// and unique listeners, peak listeners, maximum listeners, and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(eol)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(eol)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(eol)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(eol)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Streams have no artist, album or year, so these are emptied and onPrepareDialog hides
		// their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Resets the seek bar and the current time label.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			// The seek bar may have been cleared in onStop, so it is looked up again here.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText(DEFAULT_CURRENT_TIME);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Hands a newly loaded playlist to the service, keeping the service's current track.
	 * @param newPlaylist the loaded playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's playlist is the activity's current one, its index is left as it is. If
		// it is a different playlist with another identity, the method returns without handing
		// anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service holds index 4, but its item at 4 is not the item
					// actually playing. The playing item is then searched for in the new playlist,
					// first by item and then by uri. A -1 from both searches leaves the new
					// playlist's index unchanged.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's playback state is copied onto the incoming playlist before the
				// service receives it.
				newPlaylist.playerState = audioService.getState();
			}
			// The service always ends up holding the new playlist, restarting from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		// Redraws both indicators from the current settings.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Runs once the bind started in onStart or playTrack completes, on the main thread.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioService; get the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// The seek bar, title and buttons are refreshed before any playlist exchange, and a
			// paused playback starts the blinking.
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist latestPlaylist = audioService.getPlaylist();
				// A non-empty service playlist with the same identity replaces the activity's
				// copy, so both share one list. An empty or missing service playlist is replaced
				// by the activity's playlist instead.
				if (latestPlaylist != null && latestPlaylist.size() != 0) {
					// Check whether the current playlist is the same one the service
					// has been using.
					if (playlist.isSamePlaylist(latestPlaylist)) {
						// Use the service's copy of the playlist.
						playlist = latestPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(latestPlaylist);
					}
				} else {
					// Give the service this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// Process any pending autoplay.
				if (autoPlayTrack >= 0) {
					// Unlike refreshAdapter, autoplay here does not check whether the service is
					// stopped or paused first.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(FIRST_TRACK);
						autoPlayPending = false;
					}
				}
			}

			// The indicators are redrawn last, after the playlist the modes come from has been
			// settled.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; its fields let the context-menu handlers call the cache
	 * service directly.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AudioCacheService; get the AudioCacheService instance.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// Selects the default cache file, then merges this activity's cache file into it.
			cacheService.selectFile(DEFAULT_CACHE_FILENAME);
			cacheService.mergeAndDelete(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The metadata task reference is dropped along with the binding.
			metadataTask = null;
		}
	};

    /**
     * Responds to intents sent by the AudioService:
     * - STATE_CHANGED when playback is prepared, started, stopped, or paused.
     * - POSITION_CHANGED to update the seek bar and time expired.
     * - NOW_PLAYING_TEXT_CHANGED when new track information is available.
     * - ERROR to show an error message.
     */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is using this activity's playlist.
			if (!isPlayingPlaylist()) return;

			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				final int playerType = intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);

				switch (playerState) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Preparing already shows the pause button and a zeroed time, before
						// playback begins.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText(DEFAULT_CURRENT_TIME);
						break;
					}

					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title unless it already shows "no track".
						final String currentTitle = (statusText != null ? statusText : getString(R.string.no_track));
						// Stopping blanks the title, unless it already reads no_track.
						if (!currentTitle.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default: break;
				}

				// Redraw the list to reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn after every state change, so the row states follow the
				// player.
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when it is missing.
					int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While the player is stopped, a new text
				// is blanked unless the title reads no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					// Keep the title cleared while the player is stopped.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						final String currentTitle = (statusText != null ? statusText : getString(R.string.no_track));
						if (!currentTitle.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}

				setTrackTitle(title);
			} else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changed. Do nothing.
			} else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");

				// An error message replaces the title until the next title update.
				if (message != null) setTrackTitle(message);
			}
		}
	}

    /**
     * Receives the results of SetRingtoneService.
     */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The result actions are accepted, but neither one changes the screen.
			if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// A new sound has been set.
			} else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do.
			}
		}
	}

    /**
     * Responds to intents sent by the playlist manager:
     *   PLAYLIST_LOADED when a saved playlist has been loaded.
     *   PLAYLIST_NOT_LOADED when a playlist failed to load.
     *   PLAYLIST_SAVED when a playlist has been saved.
     *   PLAYLIST_EXPANDED when the playlist has been expanded.
     *   ERROR when an operation failed.
     */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// isCurrentPlaylist is computed against the old playlist before it is replaced. It
				// is true when no service is bound, when the service has no playlist, or when the
				// service holds the same playlist as the activity.
				boolean isCurrentPlaylist = !(audioService == null ||
				                             (audioService.getPlaylist() != null &&
				                             !audioService.getPlaylist().isSamePlaylist(playlist)));

				// The modes are read before the swap, so the user's saved settings carry over onto
				// the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist intentPlaylist = Audio49093_PlaylistManager.getLastPlaylist();
				if (intentPlaylist != null) {
					playlist = intentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced first, then the list is shown and the playlist saved
					// back through the manager.
					syncServicePlaylist(playlist);

					// Show the new Playlist.
					refreshAdapter();

					updateModeIndicators();

					// Save the updated playlist.
					savePlaylist();

					// A service that was using the previous copy is switched to the loaded one.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a fresh expansion.
				expandPlaylist();
			} else if ("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = !(audioService == null ||
											 (audioService.getPlaylist() != null &&
											 !audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio49093_PlaylistManager.getLastPlaylist();
				if (expandedPlaylist != null) {
					// Expansion follows the same steps as loading, without saving, since the
					// expand request already asked the manager to save afterwards.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Show the new expanded Playlist.
					refreshAdapter();

					updateModeIndicators();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("syvito.somaligabay.Audio49093.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

				if (value != null) {
					// valueOf throws if the status text names no PlaylistStatus; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(value);

					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						case ERROR_LOADING: {
							break;
						}

						default: break;
					}
				}
			}
		}
	}

    /**
     * Receiver for intents sent by the AudioCacheService.
     */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Updates the seek bar and the current time once a second while the player is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reposts itself every 1000 ms while the service is playing. It stops once playback
			// stops or seekBar is cleared in onStop.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText(DEFAULT_CURRENT_TIME);
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * The blinker toggles the current-time label on each tick it runs.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
				else              currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files
	 * and the player state, and redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground dereferences it without a null check.
		 */
		Audio49093 audio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Works only when both a playlist and a bound cache service exist.
			if (audio.playlist != null && audio.cacheService != null) {
				boolean downloadAllowed = NetworkState.isCacheAllowed();
				boolean connected = NetworkState.isAvailable();

				if (audio.audioService != null) {
					// When another playlist is playing, AudioItem.empty() stands in as the current
					// item, so no row here matches it.
					boolean isCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
					AudioItem item = (isCurrentPlaylist) ? audio.audioService.getCurrentItem() : AudioItem.empty();

					final int listSize = audio.playlist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled()) break;

						AudioItem playlistItem = audio.playlist.getItem(i);
						if (playlistItem != null) {
							final String uri = playlistItem.uri;
							boolean isCurrentTrack = playlistItem.isSameTrack(item);

							if (audio.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = audio.cacheService.getItem(uri);
								// A retained entry loses its retain flag when caching is not
								// allowed or its file is gone. A DOWNLOADED entry is retained if
								// both conditions hold, and otherwise reset to NONE.
								if (cacheItem.retain) {
									if (!(downloadAllowed && audio.isCachedFileAvailable(cacheItem.fileName))) {
 										audio.cacheService.setRetain(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadAllowed && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.cacheService.setRetain(uri, true);
									} else {
										audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState playerState = cacheItem.state;
								// QUEUED entries start downloading once a network is available,
								// for downloadable non-live items only.
								if (connected && playerState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										audio.cacheService.download(playlistItem.uri);
									}
								} else if (playerState == CacheItem.CacheState.PLAYING || playerState == CacheItem.CacheState.STREAMING) {
									boolean isPlaying = (isCurrentPlaylist && isCurrentTrack);
									if (!isPlaying) {
										audio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// Mirror the player state on the current track.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										audio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										audio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audio.audioService.isPaused()) {
									audio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audioService is available.
					final int listSize = audio.playlist.size();
					for (int i = 0; i < listSize; i++) {
						if (isCancelled()) break;

						AudioItem item = audio.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;

							if (audio.cacheService.hasEntry(uri)) {
								CacheItem cacheItem = audio.cacheService.getItem(uri);
								if (cacheItem.retain) {
									if (!(downloadAllowed && audio.isCachedFileAvailable(cacheItem.fileName))) {
										audio.cacheService.setRetain(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (downloadAllowed && audio.isCachedFileAvailable(cacheItem.fileName)) {
										audio.cacheService.setRetain(uri, true);
									} else {
										audio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (audio.playlist != null) {
				AudioCacheService cacheService = audio.cacheService;
			}

			// Boxed so onPostExecute can tell whether anything changed.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// The list is redrawn only when the task was not cancelled and some entry changed.
			if (!isCancelled() && (Boolean) changed && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	// Dialog IDs.
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Track info dialog state.
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, kept across rotation through the bundle.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields shown in the info dialog and saved in the bundle. An empty or null value hides
	 * its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched; a non-null value means a fetch is pending.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch, cancelled by the progress dialog or by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from a task callback and read on the main thread, hence volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog should be on screen. It decides whether onPrepareDialog fills the
	 * view and whether the dialog reopens after rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * The refresh menu item, or null when the menu has not been built or refresh is unavailable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the refresh action belongs in the menu; it is restored from the bundle.
	 */
	private boolean refreshNeeded;
	/**
	 * A spinner request made before refreshMenuItem existed.
	 */
	private boolean progressPending;

	// Context menu groups
	final int CONTEXT_MENU_RINGTONE_GROUP = 1;
	/**
	 * Groups 1 to 3 also serve as permission request codes for the system-sound flow.
	 */
	final int CONTEXT_MENU_NOTIFICATION_GROUP = 2;
	final int CONTEXT_MENU_ALARM_GROUP = 3;
	final int CONTEXT_MENU_SHARE_GROUP = 4;
	final int CONTEXT_MENU_TRACK_INFO_GROUP = 6;
	final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
	final int CONTEXT_MENU_DOWNLOAD_GROUP = 12;
	final int CONTEXT_MENU_CANCEL_GROUP = 13;
	final int CONTEXT_MENU_PLAY_GROUP = 14;
	final int CONTEXT_MENU_STREAM_GROUP = 15;
	final int CONTEXT_MENU_PAUSE_GROUP = 16;
	final int CONTEXT_MENU_STOP_GROUP = 17;
	final int CONTEXT_MENU_RESET_GROUP = 18;
	final int CONTEXT_MENU_DELETE_GROUP = 19;

	/**
	 * SharedPreferences keys for the shuffle and repeat modes.
	 */
	final private String PLAYLIST_MODE = "PLAYLIST_MODE";
	final private String REPEAT_MODE = "REPEAT_MODE";

	// Request code for the system settings permission screen
	final private int REQUEST_ALLOW_MODIFY_SYSTEM_SETTINGS   = 50;

	/**
	 * Text shown when a time is unknown or reset.
	 */
	final private String DEFAULT_CURRENT_TIME = "0:00";
	final private String DEFAULT_TOTAL_TIME = "0:00";
	/**
	 * Index played when autoPlayPending is set.
	 */
	final private int FIRST_TRACK = 0;

	/**
	 * The per-activity cache file merged into the default cache file when the cache service
	 * connects.
	 */
	final private String CACHE_FILENAME = "Audio49093_cache.dat";
	final private String DEFAULT_CACHE_FILENAME = "audio_cache.dat";
}
