/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a bar with play, pause, previous, next,
 * seek bar and shuffle and repeat indicators, and a context menu for track info, sharing,
 * ringtones and cache actions. Playback happens in AudioService, which onStart binds and onStop
 * unbinds. The activity hands the service the playlist and sends it action intents, and the
 * service reports back through local broadcasts that update the controls only while it plays this
 * same playlist. The playlist is either built directly from resource arrays in onCreate or, when
 * expandable, requested from Audio60207_PlaylistManager, whose load, expand and error broadcasts
 * replace the playlist field and resync it with the service. Shuffle and repeat modes live in
 * shared preferences and are mirrored into both playlists, while track-info text, pending dialog
 * work and the status line go into the instance state so a recreated activity can resume them.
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
 * The activity is passed to PlaylistAdapter as both its row-click and its context-menu listener,
 * so list taps arrive in onItemClick and menu building in onCreateContextMenu.
 */
public class Audio60207 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * True when the track resources must be expanded by the playlist manager. In that case the
	 * playlist arrives by broadcast, is reloaded or re-expanded in onRestart and saved in onStop.
	 * It is carried across recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;
	/**
	 * setupAdapter plays track 0 for this flag only if the service is stopped, or paused on
	 * another playlist, while onServiceConnected plays it directly; onCreate resets it to false.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set true when the framework asks for a non-configuration instance and back to false on each
	 * pause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, whose expanded action view serves as a progress spinner. It is null
	 * until the options menu is built or when no refresh is needed, and spinner requests are then
	 * only recorded.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner start that arrived before refreshItem existed; onCreateOptionsMenu replays
	 * it and stopRefreshSpinner clears it. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; only set for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	private static boolean sFirstRun = true;
	/**
	 * -1 until onCreate looks it up; used to name the app in fallback share text.
	 */
	int appNameId = -1;
	// Pending ringtone action while a permission is requested.
	private int pendingRingtoneRequest = -1;
	/**
	 * Paired with pendingRingtoneRequest, whose values 1, 2 and 3 select ringtone, notification
	 * and alarm sound. -1 in both means nothing is pending, and every exit from the permission
	 * flow resets both together.
	 */
	private int pendingRingtoneIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * One toast is created lazily and reused, so rapid mode toggles replace the shown text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;
	// Tint for the playback controls.
	private int primaryTint = 0xDFFFFFFF;
	// Tint for the shuffle and repeat indicators.
	private int secondaryTint = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a newer title may overwrite it.
	 */
	private String statusText;
	// Service binding
	private AudioService audioService;
	/**
	 * Null until built in onCreate or delivered by the playlist manager. onServiceConnected may
	 * swap it for the service's own instance when both describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
	 * is called, so onStart does not bind a second time while a connection is still pending.
	 * onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	// Cache service binding
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private MetadataLoader cacheHelper;
	// Track Info.
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved only while that dialog is showing and is
	 * reapplied by a posted scrollTo when the dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content. They are filled before showDialog(2), and a
	 * null or empty one hides its heading, rule and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind progress dialog 3. A non-null value restored from
	 * saved state marks a fetch that must start again. Cleared when a result arrives or the fetch
	 * is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * True while the info dialog is up; cleared by its OK button or by cancel, and saved with the
	 * instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose info fetch reported an error, so later requests
	 * for that uri skip the stream-info task. Volatile because the task's error callback writes
	 * it.
	 */
	volatile String lastBadHtml;
	// Ringtone receiver
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts stay inside the app process; this one manager registers and unregisters all
	 * three receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	// Context menu and share options.
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShareTrack = false;
	private boolean canShareMenu = false;
	/**
	 * Flipped on every blink tick to alternate the current-time label between visible and
	 * invisible.
	 */
	private boolean labelVisible = false;
	// Handler for posting to the UI thread.
	private final Handler handler = new Handler();
	// Progress bar.
	private SeekBar seekBar;
	/**
	 * Views looked up lazily by the setters below. onStop nulls titleView and seekBar so they are
	 * found again after the activity restarts.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It is consumed
	 * once, by onServiceConnected or setupAdapter, whichever first finds both a playlist and a
	 * service.
	 */
	private int autoPlayIndex = -1;

	/**
	 * One checker shared by all instances through the static field.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected void onUserLeaveHint() {}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio60207_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Inflates audio_main, the layout whose views onCreate looks up: the controls stub, the
	 * recycler, the ad area and the seek bar.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Setup order matters. The broadcast manager and views come first, then saved state is
	 * restored, and only then is the playlist built or requested, because the restored flags
	 * decide the load age and the spinner. Service binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed by onStart and onStop to register and unregister the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio60207_activity_title);
		// Music controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls bar is inflated from a stub, and if inflation yields nothing the stub is
		// hidden. NO_ID lets the inflated root keep the id from its own layout instead of taking a
		// new one.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// Pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous button.
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		// Each control is optional in the layout. A missing button is skipped, and all clicks are
		// routed to onClick by view id.
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		// Next button.
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		// Shuffle button/indicator.
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		// Repeat button.
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// Fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Guarded so an id already set is not looked up again.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppId(this);
		}
		boolean trackInfoPending = false;
		// Keys read here must match those written in onSaveInstanceState. Missing strings come
		// back null and a missing scroll offset as 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means the info fetch was interrupted; onPrepareDialog for dialog
			// 3 starts it again from this field.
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
			statusText = savedInstanceState.getString("StatusText");
			// Restores the status line at once, before the service connects and possibly replaces
			// it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Read only on a fresh launch, so recreation after rotation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Get the playlist from the playlist manager, or create a default playlist.
		playFirstOnConnect = false;
		// When the manager is idle, an expandable playlist is loaded from its JSON file. The
		// maximum age is 86,400,000 ms (one day), or 0 while track info is pending or showing. A
		// non-expandable playlist is built here directly from the four resource arrays. When the
		// manager is busy, the playlist stays null until its broadcast arrives.
		if (Audio60207_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60207_track_types,
					R.array.Audio60207_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist(trackInfoPending || showingTrackInfo ? 0 : 86400000L);
			}
			else {
				// Create the playlist programmatically.
				Playlist.PlaylistExpander bldr = new Playlist.PlaylistExpander(this);
				// Folder, saved modes and the class name as id are set on the builder before
				// build(); expandPlaylist builds its shell the same way.
				bldr.folder = "Audio60207/playlist_26";
				bldr = bldr.fromResources(this,
						R.array.Audio60207_track_files,
						R.array.Audio60207_track_titles,
						R.array.Audio60207_track_descriptions,
						R.array.Audio60207_track_types);
				bldr.loadMode = Playlist.LoadMode.AUTOMATIC;
				bldr.shuffleMode = getShuffleMode();
				bldr.repeatMode = getRepeatMode();
				bldr.id = getClass().getName();
				playlist = bldr.build();
				// On this path the adapter is created at once; on the expandable path it waits for
				// the manager's broadcast.
				setupAdapter();
			}
		}
		else {
			// A fresh start recomputes expandability, while after recreation the saved flag is
			// kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60207_track_types,
						R.array.Audio60207_track_files);
				needRefresh = playlistExpandable;
			}
			// While the manager is still expanding, this shows the spinner, or records the request
			// until the menu exists.
			if (Audio60207_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ads.
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, (LinearLayout)contentAdLayout);

		// Remember the current rotation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Rotation is captured only when a default display is returned.
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take its tint from the toolbar theme.
		applyThemeColors(-1);
		return;
	}

	/**
	 * Retries the content ad in the same container used by onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, (LinearLayout)contentAdLayout);
	}

	/**
	 * Tints the controls. A tintColor of -1 reads the primary color from the toolbar theme,
	 * leaving the current tint if there is no theme; any other value is used as given. The
	 * secondary tint starts equal to the primary and is replaced by the theme's secondary color
	 * when a toolbar theme exists. Play, pause, previous, next and the time and title texts take
	 * the primary tint, while shuffle and repeat take the secondary.
	 */
	private void applyThemeColors(int tintColor) {
		// Get the primary color.
		if (tintColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
			}
		}
		else {
			primaryTint = tintColor;
		}
		// Secondary tint color.
		secondaryTint = primaryTint;
		int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryTint = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarThemeAttr), primaryTint);
		}
		// Update the play and pause buttons.
		ImageView img = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape, taken from its alpha, and paints it entirely in the
		// tint.
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView) findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Status text.
		TextView txt = (TextView) findViewById(R.id.track_title);
		if (txt != null) {
			txt.setTextColor(primaryTint);
		}
		// Current time.
		txt = (TextView) findViewById(R.id.time_current);
		if (txt != null) {
			txt.setTextColor(primaryTint);
		}
		// Previous button.
		img = (ImageView) findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Next button.
		img = (ImageView) findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle indicator.
		img = (ImageView) findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Repeat indicator.
		img = (ImageView) findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		// Total time.
		txt = (TextView) findViewById(R.id.time_total);
		if (txt != null) {
			txt.setTextColor(primaryTint);
		}
	}

	private int toolbarColor;

	/**
	 * A swatch of -1 leaves the controls background unchanged; otherwise the swatch is kept in
	 * toolbarColor and painted behind the controls. The tint is reapplied either way, and a
	 * primaryColor of -1 makes applyThemeColors fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		// Set the music controls to the toolbar color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(toolbarColor);
			}
		}
		// Set the buttons and slider tint.
		applyThemeColors(primaryColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventTag() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the player service once per start, registers the three local receivers and syncs the
	 * controls. Each receiver field doubles as a registered flag: non-null means registered, and
	 * onStop unregisters and nulls it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Intent intent;
		playbackSource = PodcastPreferences.getPlayerType(this);
		// No second bind while one is established or still pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			intent = new Intent("syvito.somaligabay.audio.action.START", null, this,
					AudioService.class);
			// Player type 0 is passed in the binding intent; the play button and the
			// download-and-play intent send the same value.
			intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. audioService is only set
			// later, in onServiceConnected.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Player state, now-playing text, position, track change and errors all arrive here; the
		// receiver ignores them unless the service is on this playlist.
		if (audioReceiver == null) {
			IntentFilter filt = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			filt.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filt.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			filt.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			filt.addAction("syvito.somaligabay.broadcast.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filt);
			}
		}
		// Success and error broadcasts from SetRingtoneService.
		if (ringtoneReceiver == null) {
			IntentFilter filt = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			filt.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filt);
			}
		}
		// Playlist manager results for load, no-load, save, expand and error.
		if (playlistReceiver == null) {
			IntentFilter filt = new IntentFilter("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filt.addAction("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filt.addAction("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filt.addAction("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filt.addAction("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.ERROR");
			filt.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filt);
			}
		}
		// Start the progress updater and make sure the ui is synced with the
		// service.
		updatePlaybackUi();
	}

	/**
	 * Runs when returning from the stopped state. For an expandable playlist, the manager's stored
	 * status decides what happens: EXPANDED triggers a new expansion, SAVED a reload with the
	 * one-day maximum age, and any other status nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio60207_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is stored on every pause so setupAdapter can scroll back to
		// it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Tear-down mirrors onStart. The playlist is saved when the manager is idle, the cache task
	 * cancelled, the service unbound and all receivers unregistered. A service that was also
	 * started with startService keeps running after the unbind.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The playlist is written only while the manager is not saving or expanding it.
			if (Audio60207_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}
		// cancel(true) also interrupts the background thread, and the task's loops test
		// isCancelled on each pass.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Only a completed binding is undone; bindRequested is cleared with it so the next onStart
		// binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Dropping these cached views forces fresh lookups after a restart.
		titleView = null;
		seekBar = null;
		// Leaves the current-time label visible and collapses the spinner while the screen is
		// hidden.
		stopBlinking();
		stopRefreshSpinner();
	}

	/**
	 * Cancels any info fetch and drops the pending item and the service reference before the base
	 * tear-down.
	 */
	@Override
	public void onDestroy() {
		// Cancel any track info task if one is in progress.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated with retained state; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the state that onCreate reads back. The scroll offset is stored only when the info
	 * dialog and its view exist; otherwise onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only while a fetch is running; its absence tells onCreate there is nothing to
		// resume.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		return;
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		return;
	}

	/**
	 * Gives the manager an empty playlist shell built with this screen's folder, modes and id. It
	 * then asks the manager to expand the resource arrays into that shell and save the result as
	 * Audio60207_playlist.json. The outcome arrives as PLAYLIST_EXPANDED or ERROR in
	 * PlaylistManagerReceiver, and either one stops the spinner started here.
	 */
	private void expandPlaylist() {
		// Expand the playlist.
		Intent plIntent = new Intent("syvito.somaligabay.Audio60207.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio60207_PlaylistManager.class);
		Playlist.PlaylistExpander bldr = new Playlist.PlaylistExpander(this);
		bldr.folder = "Audio60207/playlist_26";
		bldr.loadMode = Playlist.LoadMode.AUTOMATIC;
		bldr.shuffleMode = getShuffleMode();
		bldr.repeatMode = getRepeatMode();
		bldr.id = getClass().getName();
		Playlist newPlaylist = bldr.build();
		// The shell goes through the manager's static slot, set before startService so it is in
		// place when the intent is handled.
		Audio60207_PlaylistManager.setLoadedPlaylist(newPlaylist);
		// The manager receives resource ids, not strings, and reads the arrays itself.
		plIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio60207_track_files);
		plIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio60207_track_titles);
		plIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio60207_track_descriptions);
		plIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio60207_track_types);
		plIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60207_playlist.json");
		plIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plIntent);
		startRefreshSpinner();
	}

	/**
	 * Installs the playlist in the list, creating the adapter on first use and otherwise swapping
	 * its playlist, then restores the saved scroll position. With a service connected, a pending
	 * auto-play index or playFirstOnConnect then starts a track. This happens only if the service
	 * is stopped, or paused on a different playlist, so a playing service is not interrupted.
	 * Example: autoPlayIndex 2 with the service paused on the same playlist plays nothing, and the
	 * index is still cleared.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio60207));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Runs for both a new and a reused adapter.
		restoreListPosition();
		// If we're connected to a service and we've got a pending track, play it.
		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				Playlist svcePL = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSamePlaylist(svcePL);
				if (audioService.isStopped() ||
						(audioService.isPaused() && playlistsMatch == false)) {
					playTrack(autoPlayIndex);
				}
				// Cleared whether or not the track started, so the request is used only once.
				autoPlayIndex = -1;
			}
			else if (playFirstOnConnect) {
				Playlist svcePL = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSamePlaylist(svcePL);
				if (audioService.isStopped() ||
						(audioService.isPaused() && playlistsMatch == false)) {
					playTrack(0);
				}
			}
			else {
				// Nothing is pending, so playFirstOnConnect is left as it is.
				return;
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Negative indices are ignored; a valid tap starts the track and logs a Play event.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventTag();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio60207");
		return;
	}

	/**
	 * Marks index as current in the activity's playlist even if playback cannot start, so the
	 * selection is kept. The item comes from the adapter, and without an item or a service nothing
	 * more happens. Otherwise the service gets this playlist, a start position of 0 and no
	 * auto-resume, then receives the play action with the index through startService.
	 */
	private void playTrack(int index) {
		// Update the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
		intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
		startService(intent);
		// Clear the title view field so it can be set.
		titleView = null;
		// When not yet bound, binding with the same intent lets onServiceConnected refresh the
		// controls; when already bound, the refresh is done here.
		if (serviceBound == false) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Otherwise update the UI manually since bind won't.
			updatePlaybackUi();
		}
	}

	/**
	 * Mode settings live in the shared file syvito.somaligabay.AudioActivity, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getSettingsPrefs() {
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("syvito.somaligabay.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Applies the repeat mode to the service, the playlist and the indicator, then stores its name
	 * under REPEAT_MODE; commit() writes synchronously. Menu selections pass a null message and
	 * show no toast, while the indicator button passes one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Save the setting.
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
		return;
	}

	/**
	 * Sets the mode on the activity's playlist, shuffling it for SHUFFLE, and then on the
	 * service's playlist. The service's playlist is shuffled only when its order differs from the
	 * activity's, so a playlist that already matches is not reordered again. The mode name is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcePL = null;
		if (audioService != null) {
			svcePL = audioService.getPlaylist();
		}
		if (svcePL != null) {
			svcePL.shuffleMode = mode;
			// Reshuffle the service's playlist unless its order already matches
			// that of the activity's playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = false;
				if (playlist != null) {
					playlistsMatch = svcePL.hasSameOrder(playlist);
				}
				if (playlistsMatch == false) {
					svcePL.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Save the setting.
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
		return;
	}

	/**
	 * The saved preference wins. getSavedRepeatMode returns null only when no preferences object
	 * is returned, and only then do the playlist, the service and finally OFF supply the mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A missing REPEAT_MODE key reads as OFF. valueOf throws IllegalArgumentException if the
	 * stored text is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			String text = "";
			text = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(text);
		}
		return repeatMode;
	}

	/**
	 * A missing PLAYLIST_MODE key reads as SEQUENTIAL, and an unknown stored name makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			String text = "";
			text = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(text);
		}
		return shuffleMode;
	}

	/**
	 * With no saved index, the list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		return;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state and current index. When
	 * no row is fully visible, for example on an empty list, the layout manager returns -1 and 0
	 * is stored instead.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (settings != null) {
				editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * The share item is kept only when canShareMenu is set. The refresh item is kept when
	 * needRefresh is set, remembered in refreshItem, and any spinner start requested earlier is
	 * replayed now. Otherwise the refresh item is removed and refreshItem cleared, so spinner
	 * calls only record their request.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (canShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// Check if a start was requested while the menu item wasn't visible.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the base class's three-argument variant.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on", and a repeat mode outside the three known ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Find the previously selected shuffle and repeat options.
		MenuItem item;
		MenuItem subItem;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuId = R.id.shuffle_mode_off;
				}
				else {
					menuId = R.id.shuffle_mode_on;
				}
				subItem = submenu.findItem(menuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuId;
				switch (repeatMode) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						menuId = R.id.repeat_mode_off;
						break;
				}
				subItem = submenu.findItem(menuId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. Shuffle choices, and repeat choices made when there is no
	 * playlist, leave handled false and also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;
		switch (itemId) {
			case R.id.refresh: {
				// The scroll position is saved before the playlist is rebuilt so the list can
				// return to it.
				saveListPosition();
				expandPlaylist();
				getEventTag();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio60207");
				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// Get the appropriate text for sharing.
				AudioItem item2 = null;
				// Share text is chosen in this order. First comes the service's now-playing text,
				// unless it is empty or the no_track placeholder, followed by the current item's
				// uri when shareable. Next comes the activity playlist's current item, and last
				// the app name in the listening_to string.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							title.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, title);
					}
					item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildShareText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					String appName = AppInfo.getAppName(this, appNameId);
					text = getString(R.string.listening_to, appName);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					// Set the playlist repeat mode.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					// Set the playlist repeat mode.
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					// Set the playlist repeat mode.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.stop: {
				// Pass the call to the service if it's there.
				if (audioService != null) {
					// Stop goes through the service's own action. With no service nothing is sent,
					// but the item still counts as handled.
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track: {
				// Only shows the no_current_track message.
				int toastResId = R.string.no_current_track;
				Toast.makeText(this, toastResId, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both replace the playlist with the
	 * manager's loaded one, reapply the saved modes, sync it with the service and refresh the list
	 * and icons; LOADED also saves it and refreshes the controls. NOT_LOADED starts an expansion,
	 * and ERROR stops the spinner only for an expansion failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced: true when the service has no
				// playlist or holds the same one as the outgoing playlist. It can be true only
				// when audioService is non-null, which the later dereference relies on.
				boolean wasPlaying = false;
				if (audioService != null) {
					wasPlaying = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				}
				// Modes are read before the playlist is replaced because getRepeatMode and
				// getShuffleMode may fall back to the current playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio60207_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist reads the playlist field, so the assignment above must
					// come first.
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIcons();
					// Writes the freshly loaded playlist back through the manager.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					// A service paused on this playlist makes the current-time label blink.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the current playlist.
				expandPlaylist();
			}
			else if ("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = false;
				if (audioService != null) {
					wasPlaying = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSamePlaylist(playlist));
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio60207_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					updateModeIcons();
					// The expanded playlist is not saved here, because the expand request already
					// asked the manager to save after expanding.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stopped even when the manager returned no playlist.
				stopRefreshSpinner();
			}
			else if ("syvito.somaligabay.Audio60207.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
				if (text != null) {
					// valueOf throws if the status text is not a PlaylistStatus name.
					PlaylistStatus plStatus = PlaylistStatus.valueOf(text);
					switch (plStatus) {
						case ERROR_EXPANDING:
							// Stop the refresh spinner.
							stopRefreshSpinner();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
			return;
		}
	}

	/**
	 * Moves the service onto newPlaylist while keeping its place. A service with no playlist
	 * simply receives the new one, and a service holding a different playlist altogether is left
	 * untouched. For an older copy of this playlist, the current track is carried over and the
	 * playback state copied before the new playlist is handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcePlaylist = audioService.getPlaylist();
			if (svcePlaylist != null) {
				// Both callers assign the playlist field to newPlaylist first, so this asks
				// whether the service already holds an equal playlist, in which case no track
				// remapping is needed.
				if (svcePlaylist.isEqualTo(playlist) == false) {
					if (svcePlaylist.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					// Try to set the current track.
					int newTrackIndex = svcePlaylist.getCurrentIndex();
					// The service playlist's own index is kept when its item is the service's
					// current track. Otherwise the service's current item is searched for in
					// newPlaylist, first as an item and then by uri. Example: service index 4
					// points at a different item than the one playing, the playing item is found
					// at 7 in newPlaylist, so 7 becomes current.
					if (newTrackIndex == -1 ||
							AudioItem.areSame(svcePlaylist.getItem(newTrackIndex),
									audioService.getCurrentItem()) == false) {
						// Use the current track from the service.
						AudioItem oldTrack = audioService.getCurrentItem();
						if (oldTrack != null) {
							newTrackIndex = newPlaylist.indexOf(oldTrack);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
							}
						}
						else {
							newTrackIndex = -1;
						}
					}
					// An index the new playlist rejects, including -1, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// Copy the playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// Copy new playlist to the service.
			audioService.setPlaylist(newPlaylist);
			// The service starts its next track from position 0.
			audioService.startPosition = 0;
		}
	}

	/**
	 * Both indicators are refreshed from the saved modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * False when either side is missing; otherwise compares the activity's playlist with the
	 * service's using isSamePlaylist.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	/**
	 * Each entry uses its group id as the action (6 track info, 1 ringtone, 2 notification, 3
	 * alarm, 4 share) and its item id as the playlist index, which onContextItemSelected decodes.
	 * Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		AudioItem item = null;
		if (playlist != null && playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item.
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone.
			if (canSetRingtone == true && hasPhoneService()) {
				// The ringtone entry also requires a phone radio.
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			// Notification sound.
			if (canSetNotificationSound == true) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			// Alarm sound.
			if (canSetAlarmSound == true) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			// Share.
			if (canShareTrack == true) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
		return;
	}

	/**
	 * The item id carries the playlist index and the group id the action. An id of -1 and unknown
	 * groups go to the base class. Every known group returns true, even when its guard skipped the
	 * action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			Intent intent = null;
			AudioItem item2 = null;
			String shareText = "";
			switch (groupId) {
				case 1: {
					// Permission to write system settings comes first. When it is missing, the
					// user is sent to the system screen and onActivityResult continues with the
					// storage permission; when present, the storage step runs directly.
					if (canSetRingtone == true) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionThenSet(1, index);
						}
						else {
							requestWriteSettingsThenSet(1, index);
						}
					}
					break;
				}
				case 2: {
					if (canSetNotificationSound == true) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionThenSet(2, index);
						}
						else {
							requestWriteSettingsThenSet(2, index);
						}
					}
					break;
				}
				case 3: {
					if (canSetAlarmSound == true) {
						if (canWriteSystemSettings()) {
							requestStoragePermissionThenSet(3, index);
						}
						else {
							requestWriteSettingsThenSet(3, index);
						}
					}
					break;
				}
				case 4: {
					// The share text for the chosen item comes from buildShareText, and an empty
					// result falls back to the app name.
					if (canShareTrack == true) {
						if (playlist != null) {
							item2 = playlist.getItem(index);
							if (item2 != null) {
								shareText = buildShareText(item2);
								if (shareText.length() == 0) {
									String appName = AppInfo.getAppName(this, appNameId);
									shareText = getString(R.string.listening_to, appName);
								}
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						// Share the track.
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6:
					// Track info.
					if (playlist != null) {
						item2 = playlist.getItem(index);
						if (item2 != null) {
							// The item is stored for onPrepareDialog, which starts the fetch when
							// progress dialog 3 is shown.
							pendingItem = item2;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download and play.
					if (playlist != null) {
						item2 = playlist.getItem(index);
						// Live streams and non-downloadable items are excluded.
						if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
							// The play intent is wrapped in a PendingIntent for the cache service
							// to fire after the download. It carries the track index, the playlist
							// id, the manager's preferences name, the title when present, and a
							// second PendingIntent that reloads Audio60207_playlist.json. Each
							// PendingIntent gets its own request code from RequestCodes.next().
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = item2.title;
							Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
							playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
									Audio60207_PlaylistManager.getPreferencesName());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
							}
							Intent loadIntent = Audio60207_PlaylistManager.createLoadIntent(this, "Audio60207_playlist.json");
							playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with autoplay and the play PendingIntent starts the cache
								// service.
								if (cacheService != null) {
									cacheService.downloadFile(item2.uri, false, true, pendingIntent);
								}
								else {
									intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
									intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
									intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventTag();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio60207");
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download.
					if (playlist != null) {
						item2 = playlist.getItem(index);
						// Plain download without autoplay, through the bound cache service or a
						// DOWNLOAD intent.
						if (item2 != null && item2.isDownloadable() && item2.type.isLiveStream() == false) {
							// Queue for download if the cache service is running or
							// start a service.
							if (cacheService != null) {
								cacheService.download(item2.uri);
							}
							else {
								intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
								intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel (download).
					if (playlist != null && cacheService != null) {
						// Cancelling needs the bound cache service; without it nothing happens.
						item2 = playlist.getItem(index);
						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}
					break;
				case 14:
					// Play.
					playTrack(index);
					getEventTag();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60207");
					break;
				case 15:
					// Stream.
					playTrack(index);
					getEventTag();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60207");
					break;
				case 16:
					// Pause.
					if (audioService != null && playlist != null) {
						// Pause, and stop below, act only when the service plays this playlist and
						// the chosen row is its current track.
						boolean playlistsDoMatch =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playlistsDoMatch) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop.
					if (audioService != null && playlist != null) {
						boolean playlistsDoMatch =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playlistsDoMatch) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					// Rewind. For the current track the service seeks to 0 and the cache's stored
					// progress for the uri is reset. For any other track only the stored progress
					// is reset, which needs the cache service. The list is redrawn only if one of
					// these ran.
					if (audioService != null && playlist != null) {
						boolean handled = false;
						boolean playlistsDoMatch =
								playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (playlistsDoMatch == true) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
							handled = true;
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
								handled = true;
							}
						}
						// Refresh the status of all items in the current playlist.
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Remove from cache.
					if (playlist != null) {
						item2 = playlist.getItem(index);
						if (item2 != null) {
							// Delete through the cache service if it's running or
							// start a service.
							if (cacheService != null) {
								cacheService.deleteFile(item2.uri);
							}
							else {
								intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Stores the pending action, then acts at once if storage permission is granted, or asks for
	 * it otherwise. When a rationale is due, the request waits for the dialog's positive button,
	 * and declining or cancelling clears the pending values. The request code is the action number
	 * 1 to 3, which onRequestPermissionsResult maps back to a ringtone type.
	 */
	private void requestStoragePermissionThenSet(int requestCode, int ringtoneIndex) {
		// Save the ringtone action params.
		pendingRingtoneRequest = requestCode;
		pendingRingtoneIndex = ringtoneIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRingtoneRequest, so the code that
										// reaches onRequestPermissionsResult is the same action
										// number.
										ActivityCompat.requestPermissions(Audio60207.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneRequest);
										break;
									default:
										// The negative button shares this listener, and any
										// non-positive choice drops the pending action.
										pendingRingtoneRequest = -1;
										pendingRingtoneIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRingtoneRequest = -1;
								pendingRingtoneIndex = -1;
							}
						};
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						okListener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Codes other than 1 to 3 do nothing but still clear the pending values.
			switch (requestCode) {
				case 1:
					setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(ringtoneIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear the ringtone action params.
			pendingRingtoneRequest = -1;
			pendingRingtoneIndex = -1;
		}
	}

	/**
	 * Both buttons use the same click listener, which tells them apart by its which argument; back
	 * presses and outside taps go to the cancel listener.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Request codes 1 to 3 finish the pending ringtone action when the first result is a grant.
	 * The pending values are cleared after every result, granted or not, including codes handed to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Clear the ringtone action params.
		pendingRingtoneRequest = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Asks the user to allow writing system settings. The positive button opens the system
	 * settings screen for this package with request code 50, and onActivityResult rechecks the
	 * permission and continues. Any other choice, or a cancel, clears the pending action.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int ringtoneIndex) {
		// Save the ringtone action params.
		pendingRingtoneRequest = requestCode;
		pendingRingtoneIndex = ringtoneIndex;
		DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent writeSettingsIntent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS takes the target app as a package:
								// uri.
								writeSettingsIntent.setData(Uri.parse("package:syvito.somaligabay"));
								startActivityForResult(writeSettingsIntent, 50);
								break;
							}
							default: {
								pendingRingtoneRequest = -1;
								pendingRingtoneIndex = -1;
								break;
							}
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneRequest = -1;
						pendingRingtoneIndex = -1;
					}
				};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				okListener, cancelListener);
	}

	/**
	 * Before API 23 the permission to write system settings is granted at install, so true is
	 * returned; from 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Result path for stream info. The task and pending item are cleared at once. The dialog work
	 * is posted to the handler so it runs on the UI thread: remove the progress dialog, fill the
	 * fields, reset the scroll and show info dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the managed progress dialog, so the next showDialog(3)
					// creates and prepares it again.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and the optional stream info. Real info is non-null
	 * and not the ShoutcastInfo.empty() instance, compared by reference. It appends the song title
	 * after a blank line and builds a status block of state, listeners, peak, maximum and bitrate,
	 * one per line. Example: item title "Radio" with song "Tune" gives "Radio", two line
	 * separators, then "Tune".
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			final String nl = System.getProperty("line.separator");
			// An empty song title leaves just the item title.
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + nl + nl + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast =
					getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							nl + getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) +
							nl + getString(R.string.metadata_peak_listeners, info.peakListeners) +
							nl + getString(R.string.metadata_max_listeners, info.maxListeners) +
							nl + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always emptied here, so those sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True for a non-null uri other than the recorded failed one. Example: with lastBadHtml "a",
	 * curUri "b" gives true, while "a" or null gives false.
	 */
	private boolean isDifferentFromLastBad(String curUri) {
		if (curUri != null && curUri.equals(lastBadHtml) == false) {
			return true;
		}
		return false;
	}

	/**
	 * Two managed dialogs: 2 shows track info, and 3 is the progress dialog shown while info is
	 * fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int resId) {
		Dialog dialog = null;
		switch (resId) {
			case 2: {
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the flag on OK or cancel keeps the saved state from
								// treating the dialog as still showing.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case 3: {
				ProgressDialog progDlog = new ProgressDialog(this);
				dialog = progDlog;
				progDlog.setMessage(getString(R.string.getting_track_info));
				progDlog.setIndeterminate(true);
				progDlog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the fetch and removes the dialog so a later request
						// builds it fresh; if no task is running, nothing else happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(resId);
			}
		}
		return dialog;
	}

	/**
	 * The framework calls this before each showing of a managed dialog. For dialog 2 it copies the
	 * stored fields into the view. For dialog 3 it starts the fetch for pendingItem, so every
	 * showing of the progress dialog starts a new fetch.
	 */
	@Override
	protected void onPrepareDialog(int resId, Dialog dialog) {
		super.onPrepareDialog(resId, dialog);
		switch (resId) {
			case 2: {
				// Nothing to fill when the dialog is not flagged as showing or the view was never
				// inflated.
				if (!(showingTrackInfo && trackInfoView != null)) {
					break;
				}
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional section has a heading, a rule and a text view: a non-empty value
				// shows all three, otherwise all three are gone.
				View v;
				v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The saved offset is restored by a posted scrollTo so it runs after the
						// dialog has laid out; it is applied only when a description is present.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				final AudioItem curItem = pendingItem;
				if (curItem != null) {
					// Live streams ask the stream for its status info unless this uri failed
					// before; a known failure shows the dialog at once with empty info.
					if (curItem.type.isLiveStream()) {
						// Fetch the stream's Shoutcast info unless it failed for this uri before.
						if (isDifferentFromLastBad(curItem.uri)) {
							pendingItem = curItem;
							StreamInfoTask.ResultCallback streamCallback =
									new StreamInfoTask.ResultCallback() {
										@Override
										public void onResult(ShoutcastInfo info) {
											showTrackInfoDialog(curItem, info);
										}

										@Override
										public void onError(String html, int code) {
											// A failure marks this uri as bad, so later
											// requests for it go straight to the dialog with empty
											// stream info.
											lastBadHtml = curItem.uri;
										}
									};
							// The task is stored so a cancelled progress dialog or onDestroy can
							// cancel it.
							StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
							trackInfoTask = streamTask;
							streamTask.execute(new String[] {curItem.uri});
							return;
						}
						showTrackInfoDialog(curItem, ShoutcastInfo.empty());
						return;
					}
					pendingItem = curItem;
					// For files the callback accepts a null TrackInfo: the title falls back to the
					// item title, and album, artist and year to empty strings. It then posts to
					// the UI thread, removes the progress dialog and shows dialog 2.
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = info != null && info.title.length() > 0 ?
												info.title : curItem.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = curItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened by file descriptor from folder/uri, or from the uri alone
					// when the playlist has no folder.
					if (curItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String name = curItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder == null || "".equals(folder)) {
								name = curItem.uri;
							}
							else {
								name = folder + "/" + curItem.uri;
							}
							task.execute(getAssets().openFd(name));
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears, showing
							// only the item's title and description.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										fillTrackInfo(curItem, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
							return;
						}
					}
					// Other items are read remotely from their uri.
					RemoteInfoTask remoteTask =
							new RemoteInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(curItem.uri);
					return;
				}
				// No item to get the info for.
				if (handler != null) {
					// With no item to fetch for, the removal of the progress dialog is posted, so
					// it happens after the current show call returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen. The result code is not used; the permission
	 * is checked again and, if granted with a pending action, the storage-permission step
	 * continues. Without the permission, the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSystemSettings()) {
					if (pendingRingtoneRequest != -1 && pendingRingtoneIndex != -1) {
						requestStoragePermissionThenSet(pendingRingtoneRequest, pendingRingtoneIndex);
					}
				}
				else {
					// Clear the ringtone action params.
					pendingRingtoneRequest = -1;
					pendingRingtoneIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone. Otherwise only PHONE_TYPE_NONE,
		// meaning no telephony radio, counts as no phone.
		boolean hasPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasPhone;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
	 * live stream, and for the ringtone type a phone radio. Each failed check shows a toast.
	 * Passing all starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (hasPhoneService() == false &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		return;
	}

	/**
	 * Only the three RingtoneManager types used by the context menu have names; any other value
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String text;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return text;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Only the fully mounted state counts; read-only media does not.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year) uri", leaving out empty parts, dropping the parentheses
	 * when all three are empty, and adding the uri only when the item reports it as shareable. A
	 * track without a title shares just its uri. Example: title "Intro", artist "Band", no album,
	 * year or shareable uri gives "Intro (Band)". The result is always wrapped in the listening_to
	 * string, so a null item gives that string with an empty title.
	 */
	private String buildShareText(AudioItem item) {
		String appTitle = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumTitle = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artistName != null && artistName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				appTitle = trackTitle;
				if (hasAlbum || hasArtist || hasYear) {
					appTitle += " (";
					if (hasAlbum) {
						appTitle += albumTitle;
						if (hasArtist) {
							appTitle += ", " + artistName;
						}
						if (hasYear) {
							appTitle += ", " + year;
						}
					}
					else if (hasArtist) {
						appTitle += artistName;
						if (hasYear) {
							appTitle += ", " + year;
						}
					}
					else if (hasYear) {
						appTitle += year;
					}
					appTitle += ")";
				}
				if (item.hasShareableUri()) {
					if (appTitle.length() > 0) {
						appTitle += " ";
					}
					appTitle += item.uri;
				}
			}
			else {
				String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					appTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, appTitle);
	}

	// ** Playback

	@Override
	public void onClick(View v) {
		// Dispatches control clicks by view id; a null view is ignored.
		if (v == null) {
			return;
		}
		int playIndex;
		int resId = v.getId();
		if (resId == R.id.play) {
			// Play needs a connected service. It hands over the playlist and starts at the
			// playlist's current index, or at 0 when there is no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIndex = 0;
				if (playlist != null) {
					playIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playIndex);
				intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventTag();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60207");
			}
		}
		else if (resId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (resId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (resId == R.id.prev) {
			// Previous and next go to the service only when it plays this playlist. Otherwise only
			// the activity's playlist moves its current index and the list redraws, without
			// starting playback.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (resId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (resId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (resId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
		return;
	}

	/**
	 * With the menu item present, the spinner is its expanded action view; otherwise the request
	 * is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears any remembered request even when no menu item exists.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service, and changes nothing when
	 * there is no seek bar. When the service is not on this playlist, the controls show an idle
	 * state: a disabled bar, 0:00 times and the no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingThisPlaylist = (audioService != null &&
					isPlayingThisPlaylist());
			if (playingThisPlaylist == false) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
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
				// The service has a track loaded.
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, no status is set, or the
				// status is the no_track placeholder, so an error message or a title already shown
				// is kept.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				// A position or duration of -1 shows as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				}
				else {
					setTotalTime("0:00");
				}
				// The one-second updater starts only while playing and stops itself once playback
				// ends.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// A new listener replaces the old one on each call. User drags seek the service only
			// when it plays this playlist, but the time label follows the thumb either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						// Only update the service if it's playing this playlist.
						if (isPlayingThisPlaylist()) {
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
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist with timePeriod as its maximum age in
	 * milliseconds; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long timePeriod) {
		Intent intent = new Intent("syvito.somaligabay.Audio60207.PlaylistManager.action.LOAD",
				null, this, Audio60207_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60207_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", timePeriod);
		startService(intent);
	}

	/**
	 * The playlist is placed in the manager's static slot before the save request, since the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio60207.PlaylistManager.action.SAVE",
				null, this, Audio60207_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60207_playlist.json");
		Audio60207_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Reacts to the player service's broadcasts, but drops every one while the service is not
	 * playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the new title and the pause button and resets progress to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// updatePlaybackUi also restarts the one-second progress updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// Stopped blanks the title unless it already shows the no_track placeholder.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their status matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track placeholder. When the service is
				// stopped, any other text becomes blank unless the placeholder is already shown.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A playing state counts only while the service
	 * plays this playlist, so playback of another playlist shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing) {
			playing = isPlayingThisPlaylist();
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * SHUFFLE re-tints the current drawable with the primary tint, while SEQUENTIAL and any other
	 * mode reset the shuffle drawable and use the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the repeat icon in the secondary tint, ONE_TRACK shows the
	 * repeat-one icon in the primary tint, and ALL_TRACKS shows the repeat icon in the primary
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
									R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Show toast.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
		return;
	}

	/**
	 * Reposts itself on the seek bar every 1000 ms while the service plays, updating position and
	 * time. It stops rescheduling when playback stops, when onStop has cleared the seek bar, or
	 * when the service reference is null. A position of -1 goes to the seek bar, which clamps it
	 * to 0, and the label reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * On connect, takes the service from the binder, syncs the controls and reconciles playlists.
	 * A non-empty service playlist that is the same playlist replaces the activity's own, so both
	 * share one object. A null or empty one receives the activity's playlist, and a different
	 * non-empty one is left alone. A pending auto-play index, or playFirstOnConnect, then starts a
	 * track.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// serviceRef.get() may return null, which the checks below allow for.
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcePlaylist = audioService.getPlaylist();
				if (svcePlaylist != null && svcePlaylist.size() != 0) {
					// Use the service's playlist if it's the same one.
					if (playlist.isSamePlaylist(svcePlaylist)) {
						playlist = svcePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Unlike setupAdapter, this path plays the pending index without checking the
				// service's state.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// Mode icons are refreshed even without a playlist.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * On connect, keeps the cache service, selects audio_cache.dat and passes Audio60207_cache.dat
	 * to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio60207_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Each tick flips the current-time label. INVISIBLE keeps its layout space, so the controls do
	 * not shift while it blinks.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (labelVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * The view is looked up once and cached, and a missing view makes the call a no-op;
	 * setCurrentTime works the same way.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved with
		// the instance state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only once the label view is known, and the label is forced visible so
	 * it is not left hidden in the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		return;
	}

	/**
	 * Short-circuits, so no File is built for a null or empty name or when there is no cache
	 * service.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the files on disk and with current playback, on a background
	 * thread. The activity field must be set before execute, since doInBackground dereferences it.
	 * When anything changed it returns true, and onPostExecute redraws the list on the UI thread.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {
		Audio60207 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// When useCache is false, every file counts as missing; allowDownloads gates
				// requeueing.
				boolean useCache = NetworkState.isCacheAllowed();
				boolean allowDownloads = NetworkState.isAvailable();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(
							activity.audioService.getPlaylist());
					// svceItem matters only together with playingThisPlaylist, so when the service
					// is on another playlist no row is treated as current.
					AudioItem svceItem = (playingThisPlaylist) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is tested on every pass, so cancelling in onStop ends the loop
					// early.
					for (int index = 0;
						 index < count && isCancelled() == false; index += 1) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String audioUri = playlistItem.uri;
							boolean currentItem =
									playlistItem.isSameTrack(svceItem);
							// First check the cache and update its status.
							if (activity.cacheService.hasEntry(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								// Retained entries lose retain when the file is gone or caching is
								// not allowed. Downloaded entries that are not retained become
								// retained when the file exists, or fall back to NONE when it does
								// not.
								if (cacheItem.retain) {
									boolean downloadExists = useCache &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadExists == false) {
										activity.cacheService.setRetain(audioUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean downloadExists = useCache &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadExists) {
										activity.cacheService.setRetain(audioUri, true);
									}
									else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								// Queued entries are requeued while downloads are allowed, but
								// only for downloadable non-stream items. Entries marked playing
								// or streaming that are not the service's current track become
								// STOPPED.
								CacheItem.CacheState status = cacheItem.state;
								// Requeue items marked as queued.
								if (allowDownloads && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && playlistItem.type.isLiveStream() == false) {
										activity.cacheService.download(playlistItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(playingThisPlaylist == false || currentItem == false)) {
									// The item isn't playing, so fix the cache status.
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// Make sure the current item shows the correct status.
							if (playingThisPlaylist && currentItem) {
								// The current track's status follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other state
								// leaves the status alone.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Audio service is null so it can't tell which item is playing.
					int count = activity.playlist.size();
					// Without a player service, only the retain and downloaded checks run;
					// playing, streaming and queued entries keep their status.
					for (int index = 0;
						 index < count && isCancelled() == false; index += 1) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String audioUri = playlistItem.uri;
							// First check the cache and update its status.
							if (activity.cacheService.hasEntry(audioUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(audioUri);
								if (cacheItem.retain) {
									boolean downloadExists = useCache &&
											activity.isCachedFileAvailable(cacheItem.fileName);
									if (downloadExists == false) {
										activity.cacheService.setRetain(audioUri, false);
										updated = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloadExists = useCache &&
												activity.isCachedFileAvailable(cacheItem.fileName);
										if (downloadExists) {
											activity.cacheService.setRetain(audioUri, true);
										}
										else {
											activity.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (isCancelled() == false && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
