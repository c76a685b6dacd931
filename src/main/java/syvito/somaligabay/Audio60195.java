/*
 * Runs a playlist screen with player controls: it builds a Playlist from resource arrays or gets
 * one from the playlist manager, shows it in a RecyclerView, and drives playback by binding to
 * AudioService and sending it intents. The lifecycle sets the order: onCreate builds or requests
 * the playlist, onStart binds the audio service and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them. The playlist, audioService and the
 * saved shuffle and repeat modes are shared state: playlist manager broadcasts replace the
 * playlist and hand it to the service, and audio service broadcasts update the seek bar, times,
 * title and play/pause buttons. Context menu actions route ringtone requests through
 * write-settings and storage permission steps, fetch track info through background tasks and
 * managed dialogs, and send downloads to the cache service. CacheSyncTask brings cache records in
 * line with files on disk and the player state.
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
 * Audio player activity that shows a playlist together with player
 * controls (play, pause, previous, next, shuffle and repeat).
 **/
public class Audio60195 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one value is shared by every instance of this activity.
	 */
	private static boolean firstRun = true;

	/** Checks whether the parent activity can be reached. **/
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/** Value returned by AppInfo.getAppId(); -1 until it is looked up. **/
	int themeId = -1;

	/** The swatch color. **/
	private int swatchColor;

	/** The playlist shown in the list. **/
	private Playlist playlist;

	/** Track to play automatically once the player is ready, taken from
	 * the starting intent. -1 means no autoplay. **/
	private int autoPlayTrack = -1;

	/** When true, track 0 is played once the player is ready. **/
	private boolean autoPlayFirst;

	/** Service that plays the audio. **/
	private AudioService audioService;

	/** Sets the audioService field and the serviceBound flag. **/
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs after bindService from onStart or playTrack. It takes the service from the binder's
		// serviceRef and reconciles the two playlists before any pending autoplay, so playTrack
		// gives the service the list the screen shows.
		@Override public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the seekbar, etc.
			refreshPlayerControls();

			// A paused track from this same list makes the current time blink, as the Paused case
			// in AudioServiceReceiver does.
			if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// Reconciling needs both objects; if the playlist is still loading,
			// refreshPlaylistView attempts the pending autoplay later, once the playlist manager's
			// broadcast delivers it.
			if ((playlist != null) && (audioService != null)) {
				final Playlist p = audioService.getPlaylist();

				// If the service has no playlist, give it the activity's one.
				if ((p == null) || (p.size() == 0)) {
					audioService.setPlaylist(playlist);
					// The start offset goes back to 0 and auto resume is turned off, the same
					// reset playTrack makes whenever it hands over a list.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				// If the service playlist is the same, use the service's copy.
				} else if (playlist.isSamePlaylist(p)) {
					// Adopting the service's instance makes the screen and the service share one
					// Playlist object, so the current index and player state set on one are seen
					// by the other.
					playlist = p;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Make sure the list view references this playlist.
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(p);
				}

				// autoPlayTrack wins over autoPlayFirst, and both are cleared after one use, so a
				// later reconnect after onStop and onStart does not replay. Example: started with
				// AutoPlayTrack=3, track 3 plays here and the field drops back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}

			// The shuffle and repeat indicators are redrawn now that the playlist and the service
			// are both known.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}

		// The framework calls this when the connection is lost, not on unbindService; onStop
		// clears the binding flags itself when it unbinds.
		@Override public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/** Audio cache service. **/
	private AudioCacheService cacheService;

	/** Service connection for the AudioCacheService component. **/
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Stores the service reference and sets cacheBound, then passes the shared cache file name
		// to selectFile before handing the per-activity cache file name to mergeAndDelete.
		@Override public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio60195_cache.dat");
		}

		@Override public final void onServiceDisconnected(final ComponentName name) {
			// pendingLoader is dropped together with the flag; cacheService keeps its last
			// reference.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/** Cache synchronization task; cancelled in onStop(). **/
	private CacheSyncTask cacheTask;

	/** Compared with a stream's URL before fetching its metadata. **/
	volatile String lastHtml;

	/** Refresh menu item, or null when the refresh action is not shown. **/
	private MenuItem refreshMenuItem;

	/** Color of the play, pause, previous and next icons and the texts. **/
	private int primaryColor = -536870913;

	/** Color of the shuffle and repeat icons when they are off. **/
	private int secondaryColor = -536870913;

	/** True while bound to the audio service. **/
	private boolean serviceBound = false;

	/** Set to true when a call to bindService() has been made. **/
	private boolean serviceBinding = false;

	/** True while bound to the cache service. **/
	private boolean cacheBound = false;

	/** True if the options menu shows the share action. **/
	private boolean shareMenuEnabled = false;

	/** True if the context menu has the ringtone option. **/
	private boolean ringtoneEnabled = false;

	/** True if the context menu has the notification sound option. **/
	private boolean notificationEnabled = false;

	/** True if the context menu has the alarm sound option. **/
	private boolean alarmEnabled = false;

	/** True if the context menu has the share option. **/
	private boolean shareEnabled = false;

	/** Toggled by the blink timer to show or hide the current time. **/
	private boolean blinkState = false;

	/** True when a track info dialog is shown. **/
	boolean showingTrackInfo;

	/** Code to identify the track info dialog. **/
	private static final int SHOW_TRACK_INFO_DIALOG = 2;

	/** Code to identify the get track info dialog. **/
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/** Intent extra holding the track to play automatically. **/
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	/** Intent extra telling that the activity was started from a notification. **/
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/** Posts work to the main thread. **/
	private final Handler handler = new Handler();

	/** Display rotation read in onCreate(). **/
	private int lastRotation = -1;

	/** Text shown as the track title. **/
	private String statusText;

	/** True when the playlist is expandable. **/
	private boolean playlistExpandable;

	/** True after onRetainCustomNonConfigurationInstance() is called. **/
	private boolean retainingInstance;

	/** The list of tracks. **/
	protected RecyclerView recyclerView;

	/** Layout manager of the list. **/
	protected LinearLayoutManager layoutManager;

	/** True if the refresh action item should be included on this Activity. **/
	private boolean needRefreshAction;

	/** True if the refresh progress should be shown once the refresh
	 * menu item exists. **/
	private boolean startProgressWhenReady;

	/** The AudioItem for which track info is being retrieved. **/
	AudioItem pendingItem;

	/** Asynchronous metadata task. **/
	TrackInfoTask pendingTask;

	/**
	 * Set to null when the cache service connection is lost.
	 */
	private MetadataLoader pendingLoader;

	/** Blinks the current time. **/
	private Blinker blinkTimer = new Blinker(new Runnable() { @Override public final void run() {
		// Each tick flips the current time between visible and invisible; resetTimeBlink stops the
		// timer and forces the view visible again.
		if (currentTimeView != null) {
			if (blinkState) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkState = !blinkState;
		}
	}});

	/** Scroll position of the track info dialog. **/
	int trackInfoScrollY;

	/** Metadata title to restore on configuration change. **/
	String trackInfoTitle;

	/** Metadata album to restore on configuration change. **/
	String trackInfoAlbum;

	/** Metadata artist to restore on configuration change. **/
	String trackInfoArtist;

	/** Metadata year to restore on configuration change. **/
	String trackInfoYear;

	/** Metadata shoutcast to restore on configuration change. **/
	String trackInfoShoutcast;

	/** Metadata description to restore on configuration change. **/
	String trackInfoDescription;

	/** The view of the track info dialog. **/
	private View trackInfoView;

	/** Ringtone request code waiting for a permission: 1=ringtone,
	 * 2=notification, 3=alarm. **/
	private int pendingRequestCode = -1;

	/** Index of the track waiting for a permission. **/
	private int pendingRingtoneType = -1;

	/** Used to receive messages from the playlist manager service. **/
	private PlaylistManagerReceiver playlistReceiver;

	/** Used to receive messages from the set ringtone service. **/
	private SetRingtoneReceiver ringtoneReceiver;

	/** Used to receive messages from the audio service. **/
	private AudioServiceReceiver audioServiceReceiver;

	/** Toast used to show messages. **/
	private Toast toast = null;

	/** The current player type. **/
	private PlayerType playerType = PlayerType.STREAM;

	/** TextView showing the current time during playback. **/
	private TextView currentTimeView;

	/** TextView showing the total time during playback. **/
	private TextView totalTimeView;

	/** TextView showing the current track title. **/
	private TextView trackTitleView;

	/** SeekBar showing current progress during playback. **/
	private SeekBar seekBar;

	/** Play button field. **/
	private ImageButton playButton;

	/** Pause button field. **/
	private ImageButton pauseButton;

	/**
	 * Carries the in-process broadcasts the three receivers listen to; it is fetched in onCreate,
	 * before onStart registers them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Delegates to the static checker with the "material" key.
	 */
	@Override protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * The parent activity class names come from a string array resource.
	 */
	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio60195_activity_title); }

	@Override protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override protected boolean isToolbarEnabled() { return true; }

	/**
	 * The order of steps matters here. The controls stub is inflated before the buttons are looked
	 * up, the list is set up before any playlist is shown, and saved state is restored before the
	 * code decides whether to wait for the playlist manager, ask it to load, or build the playlist
	 * from resources.
	 */
	@Override public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio60195_activity_title);

		// Add the player controls.
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

		// The stub is replaced by the controls layout; View.NO_ID leaves the inflated root with
		// whatever id that layout gives it, and an inflate that yields nothing hides the stub.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			final View inflated = viewStub.inflate();

			if (inflated == null) viewStub.setVisibility(View.GONE);
		}

		// The null checks keep fields that are already cached; setPlayPauseVisibility looks these
		// buttons up the same lazy way.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) prevButton.setOnClickListener(this);

		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

		if (nextButton != null) nextButton.setOnClickListener(this);

		final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) shuffleIcon.setOnClickListener(this);

		final ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) repeatIcon.setOnClickListener(this);

		// Set up the list and layout manager.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change the list view's
		// own size.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once per instance; -1 marks it as not yet read.
		if (themeId == -1) themeId = AppInfo.getAppId(this);

		// True when a track info dialog was shown or being fetched.
		boolean restoringTrackInfo;

		// Restore the state saved by onSaveInstanceState().
		if (savedInstanceState != null) {
			// restoringTrackInfo becomes true if a track info dialog was open or a fetch was
			// pending (GettingTrackInfo saved). It decides below whether the load request passes a
			// 24 hour limit or 0.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// The title comes back at once; setTrackTitleText also writes it back into statusText.
			if (statusText != null) setTrackTitleText(statusText);

			// The refresh state is restored so that onCreateOptionsMenu can add the refresh item
			// again and restart its progress.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();

		// Autoplay extras are read only on a fresh start; after a rotation savedInstanceState is
		// non-null and the track is not played again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		// Autoplay of track 0 starts off; here only the AutoPlayTrack extra can request autoplay.
		autoPlayFirst = false;

		// When the manager is already loading or expanding, no new request is made; its
		// PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast brings the playlist in. The expandable
		// flags are recomputed only when there is no saved state to take them from.
		if (Audio60195_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60195_track_types, R.array.Audio60195_track_files);
				needRefreshAction = playlistExpandable;
			}

			// While expanding, the refresh progress is requested; with no options menu yet this
			// only sets startProgressWhenReady.
			if (Audio60195_PlaylistManager.isExpanding(this)) showRefreshProgress();
		} else {
			// Expandable playlists reach this screen asynchronously through the playlist manager;
			// the others are built synchronously from the resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60195_track_types, R.array.Audio60195_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the largest file age the manager is asked to accept;
				// when a track info dialog is being restored, 0 is passed instead.
				requestPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				// Builds the list directly from the parallel resource arrays of files, titles,
				// descriptions and types, with the saved shuffle and repeat modes and the class
				// name as its id.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio60195/playlist_0";
				final Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio60195_track_files,
					R.array.Audio60195_track_titles, R.array.Audio60195_track_descriptions,
					R.array.Audio60195_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = getClass().getName();
				playlist = tracks.build();
				// Shows the list at once; the autoplay step inside refreshPlaylistView runs only
				// if audioService is already set, otherwise onServiceConnected does it.
				refreshPlaylistView();
			}
		}

		// Ensure the volume keys change the music stream volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads a content ad into its container; onDelayedAdLoad repeats the same call.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display defaultDisplay = windowManager.getDefaultDisplay();

		// getRotation returns one of the Surface.ROTATION_ constants; without a display the field
		// stays -1.
		if (defaultDisplay != null) lastRotation = defaultDisplay.getRotation();

		// -1 means there is no swatch yet, so the colors come from the toolbar theme;
		// onToolbarSwatchReady calls this again with the swatch's text color.
		applyThemeColors(-1);
	}

	/** Colors the player controls; -1 takes the colors from the toolbar theme. **/
	private void applyThemeColors(final int swatchBodyTextColor) {
		// The primary color comes from the argument unless it is -1, in which case the toolbar
		// theme is read; if that theme attribute resolves to 0, the field keeps its previous
		// value.
		if (swatchBodyTextColor == -1) {
			int swatchId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

			if (swatchId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, swatchId));
			}
		} else {
			primaryColor = swatchBodyTextColor;
		}

		// The secondary color starts equal to the primary and is replaced by the theme's secondary
		// color, derived from the primary, when the toolbar theme exists; it tints the shuffle and
		// repeat icons while those modes are off.
		secondaryColor = primaryColor;

		int swatchId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

		if (swatchId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, swatchId), primaryColor);
		}

		// Each view is tinted only if it is present in the inflated layout.
		final ImageView playIcon = (ImageView) findViewById(R.id.play);

		if (playIcon != null) playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

		if (pauseIcon != null) pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);

		if (trackTitle != null) trackTitle.setTextColor(primaryColor);

		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);

		if (timeCurrent != null) timeCurrent.setTextColor(primaryColor);

		final ImageView prevIcon = (ImageView) findViewById(R.id.prev);

		if (prevIcon != null) prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView nextIcon = (ImageView) findViewById(R.id.next);

		if (nextIcon != null) nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		final TextView timeTotal = (TextView) findViewById(R.id.time_total);

		if (timeTotal != null) timeTotal.setTextColor(primaryColor);
	}

	/**
	 * A swatch color of -1 leaves the controls background unchanged, but the text and icon colors
	 * are still reapplied; a swatch text color of -1 makes applyThemeColors fall back to the
	 * theme.
	 */
	@Override protected void onToolbarSwatchReady(final int swatchColor, final int swatchTextColor) {
		if (swatchColor != -1) {
			// Give the player controls the swatch color.
			this.swatchColor = swatchColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) layout.setBackgroundColor(this.swatchColor);
		}

		applyThemeColors(swatchTextColor);
	}

	/**
	 * Lowercases the type name and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsPrefix() { return "Audio".toLowerCase() + "_event"; }

	/**
	 * Binding and receivers pair with onStop. The service is bound once, and serviceBinding blocks
	 * a second bind while one is in flight. Each receiver is registered only while its field is
	 * null, so repeated onStart calls never register one twice.
	 */
	@Override public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if necessary
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// The START action and the player type extra travel with the bind intent;
			// BIND_AUTO_CREATE creates the service if it is not running yet.
			final Intent binder = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			binder.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(binder, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Registered through LocalBroadcastManager, so it hears only broadcasts sent inside
			// this app's process.
			final IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Listens for the manager's loaded, not loaded, saved, expanded and error results for this
		// screen's playlist.
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// The controls are refreshed even before the service connects; with audioService null they
		// show the stopped, no-track state.
		refreshPlayerControls();
	}

	/**
	 * Only for expandable playlists, when the activity comes back from stopped: an EXPANDED status
	 * starts a new expand, a SAVED status reloads the saved file if it is under 24 hours old, and
	 * any other status does nothing.
	 */
	@Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			final PlaylistStatus status = Audio60195_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override protected void onUserLeaveHint() {}

	@Override public void onResume() {
		super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and playback index each time the screen leaves the foreground.
	 * retainingInstance is cleared here and set again when the framework calls
	 * onRetainCustomNonConfigurationInstance during a configuration change.
	 */
	@Override public void onPause() {
		super.onPause();

		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Base activity hook for late ad loading; repeats the content ad load from onCreate.
	 */
	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The save comes first, while the playlist is still set, and only for expandable playlists
	 * that the manager is not already saving or expanding. Then the cache task is cancelled, the
	 * service unbound and the receivers unregistered, so no broadcast reaches these views after
	 * stop. The title view and seek bar are dropped so they are looked up again on the next
	 * refresh.
	 */
	@Override public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio60195_PlaylistManager.isSavingOrExpanding(this)) requestPlaylistSave();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		resetTimeBlink();
		hideRefreshProgress();
	}

	/**
	 * Cancels any running track info task and drops the pending item and the service reference
	 * before the base class finishes.
	 */
	@Override public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Sets retainingInstance before delegating; onPause clears it.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back, so key names must match exactly. The dialog's
	 * scroll offset is read live from its ScrollView only while the track info dialog shows;
	 * otherwise TrackInfoScrollY is not written and restores as 0.
	 */
	@Override public void onSaveInstanceState(final Bundle out) {
		super.onSaveInstanceState(out);

		if (pendingItem != null) out.putParcelable("GettingTrackInfo", pendingItem);

		out.putString("LastBad7Html", lastHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);
		out.putString("StatusText", statusText);
	}

	@Override protected void onRestoreInstanceState(final Bundle in) {
		super.onRestoreInstanceState(in);
	}

	/** Asks the playlist manager to expand the playlist and save it afterwards. **/
	private void startPlaylistExpand() {
		// A Playlist built only with this screen's folder, modes and id is placed in the manager's
		// static slot before startService. The intent carries the resource ids of the four
		// parallel arrays and the file name, and asks for a save after expanding;
		// PlaylistManagerReceiver adopts the manager's playlist and hides the progress on
		// PLAYLIST_EXPANDED.
		final Intent intent = new Intent("syvito.somaligabay.Audio60195.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio60195_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio60195/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio60195_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60195_track_files);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60195_track_titles);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60195_track_descriptions);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60195_track_types);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60195_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/** Shows the current playlist in the list and starts any pending autoplay. **/
	private void refreshPlaylistView() {
		// Guard for calls made before the list view exists.
		if (recyclerView == null) return;

		// The adapter is created once and is then only given the new playlist, so the RecyclerView
		// keeps one adapter across reloads.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio60195);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scrolls back to the first fully visible row stored by saveListPosition.
		restoreListPosition();

		// Autoplay needs both a playlist and a bound service; without them the flags stay set for
		// onServiceConnected. A requested track plays if the service is stopped, or paused on
		// another list; a paused same list is left alone. Example: autoPlayTrack=2 with the
		// service paused on this list plays nothing, yet autoPlayTrack still drops to -1.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				// Start the autoplay track unless the same list is paused.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With neither flag set there is nothing to autoplay, and the early return skips
				// clearing autoPlayFirst.
				if (!autoPlayFirst) return;

				// Start the first track unless the same list is paused.
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
	 * plays that track and logs a Play event.
	 */
	@Override public final void onItemClick(final int listIndex) {
		if (listIndex < 0) return;

		playTrack(listIndex);
		getAnalyticsPrefix();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio60195");
	}

	/** Sets the specified track as the playlist's current track and
	 * then starts the player service. **/
	private void playTrack(final int listIndex) {
		// The playlist's current index moves even when no service is bound yet, so a later play
		// starts from it.
		if (playlist != null) playlist.setCurrentIndex(listIndex);

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter, which shows the same playlist; without an item or
		// a service nothing is sent.
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(listIndex) : null;

		if ((item != null) && (audioService != null)) {
			// The service gets this playlist with offset 0 and no auto resume, then a play command
			// with the index; a started service keeps running after the activity unbinds.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent binder = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			binder.putExtra("syvito.somaligabay.extra.TRACK_INDEX", listIndex);
			startService(binder);
			// Dropping the cached title view makes refreshPlayerControls write the new track's
			// now-playing text into the title.
			trackTitleView = null;

			// When not bound, the same intent is used to bind; onServiceConnected then refreshes
			// the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(binder, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerControls();
			}
		}
	}

	/** Returns the preferences object for audio activities. **/
	private SharedPreferences getAudioPreferences() {
		// One private preference file under this name, so the shuffle and repeat modes carry over
		// to any activity that opens it.
		return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Sets the player's repeat mode and saves the new mode to preferences. **/
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toast) {
		// Updates the service, the playlist and the icon, then stores the enum name under
		// REPEAT_MODE. loadRepeatMode reads it back with valueOf, so renaming a RepeatMode
		// constant would make old saved values throw.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		// Save the current mode for later reference.
		final SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously on the calling thread, so the mode is on disk before
				// the toast shows.
				prefsEditor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) showToast(toast);
	}

	/** Sets the player's shuffle mode and saves the new mode to preferences. **/
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast) {
		// Switching to SHUFFLE reshuffles the screen's playlist; switching to SEQUENTIAL only
		// records the mode on it.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}

		Playlist p = null;
		if (audioService != null) p = audioService.getPlaylist();

		if (p != null) {
			p.shuffleMode = mode;

			// Shuffle the service's playlist too unless it has the same tracks.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					p.shuffle();
				} else if (!p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the current mode for later reference.
		final SharedPreferences prefs = getAudioPreferences();

		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((toast != null) && (toast.length() > 0)) showToast(toast);
	}

	/**
	 * Preferences win; the playlist and then the service are consulted only when loadRepeatMode
	 * returns null, which happens when no preferences object is returned. With no saved value,
	 * loadRepeatMode already yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the saved default and the last
	 * fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = loadPlaylistMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/** Reads the saved repeat mode. **/
	private Playlist.RepeatMode loadRepeatMode() {
		// A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf
		// throw IllegalArgumentException.
		final SharedPreferences prefs = getAudioPreferences();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	/** Reads the saved shuffle mode. **/
	private Playlist.ShuffleMode loadPlaylistMode() {
		// A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw
		// IllegalArgumentException.
		final SharedPreferences prefs = getAudioPreferences();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/** Returns the list back to a previously saved position. **/
	private void restoreListPosition() {
		// getPreferences opens this activity's own preference file, unlike the shared file from
		// getAudioPreferences; the default is row 0.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
	}

	/** Saves the current list position. **/
	private void saveListPosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
			// the list is empty; 0 is stored in that case.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				final SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					// The player state and current index are stored next to the row only while a
					// playlist exists.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The share and refresh items are removed from the inflated menu unless enabled.
	 * refreshMenuItem is kept so showRefreshProgress can expand it, and progress that was
	 * requested before the menu existed (startProgressWhenReady) starts now.
	 */
	@Override public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);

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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) showRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Runs before each display of the menu, so the checked shuffle and repeat items follow the
	 * current modes even after they change through the control icons.
	 */
	@Override public boolean onPrepareOptionsMenu(final Menu menu) {
		// Check the correct shuffle menu item
		final MenuItem shuffleControl = menu.findItem(R.id.shuffle_mode);

		if (shuffleControl != null) {
			final SubMenu shuffleSubMenu = shuffleControl.getSubMenu();

			if (shuffleSubMenu != null) {
				int shuffleId = R.id.shuffle_mode_on;

				// Any mode other than SEQUENTIAL checks the "on" item.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) shuffleId = R.id.shuffle_mode_off;

				final MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleId);

				if (shuffleItem != null) shuffleItem.setChecked(true);
			}
		}

		// Check the correct repeat menu item
		final MenuItem repeatControl = menu.findItem(R.id.repeat_mode);

		if (repeatControl != null) {
			final SubMenu repeatSubMenu = repeatControl.getSubMenu();

			if (repeatSubMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;

				// OFF and any other mode keep the "off" item checked.
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				final MenuItem repeatItem = repeatSubMenu.findItem(itemId);

				if (repeatItem != null) repeatItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * handled stays false for unknown items and for the shuffle choices, so those also reach the
	 * base implementation; repeat choices count as handled only while a playlist exists.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false; // set to true if activity code handles it

		switch (item.getItemId()) {
			// Only shows a toast; no jump to a track happens here.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist.
				saveListPosition();
				startPlaylistExpand();
				getAnalyticsPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio60195");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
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
			case R.id.share:
				String text = "";

				// The share text comes from the service's now-playing text and shareable uri when
				// it has a track, else from the playlist's current item, else from the app name.
				// Example: now playing "Song A" with shareable uri U gives listening_to("Song A")
				// followed by a space and U.
				if ((audioService != null) && audioService.hasTrack()) {
					final String s = audioService.getNowPlayingText();

					// The no_track placeholder is never shared as a title.
					if ((s != null) && (s.length() > 0) && !s.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, s);
					}

					final AudioItem item2 = audioService.getCurrentItem();

					if ((item2 != null) && item2.hasShareableUri()) {
						if (text.length() > 0) text = text + " ";
						text = text + item2.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = describeTrack(playlist.getCurrentItem());
				}

				// Without a track text, share the app name.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}

				// Build the sharing intent.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					// The stop command goes out as a started-service intent; without a service
					// nothing is sent, yet the item still counts as handled.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/** Returns true if the service and the visible list contain the
	 * same playlist. **/
	private boolean isPlayingCurrentPlaylist() {
		// Gate used by the receivers and the controls, so service updates only apply while the
		// service plays this very list.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		// Each option's group id is its action code and its item id is the track index, which
		// onContextItemSelected decodes. Groups: 6 track info, 1 ringtone, 2 notification sound, 3
		// alarm sound, 4 share. An invalid index adds nothing.
		if ((playlist == null) || !playlist.isValidIndex(index)) return;

		// Set track info as header and first menu item
		final AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone option is offered only when the device reports telephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		// Set sounds
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		// The item id carries the track index; -1 marks entries that do not belong to a track, and
		// those go to the base class.
		if (index == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1: // ringtone
				// Sound actions need two grants in order: write settings first (through the system
				// screen, resumed in onActivityResult), then storage. The pending fields remember
				// the action and the track until both are in.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, index);
					} else {
						ensureWriteSettings(1, index);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, index);
					} else {
						ensureWriteSettings(2, index);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, index);
					} else {
						ensureWriteSettings(3, index);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);

					if (item2 != null) {
						// pendingItem is set before showDialog, because onPrepareDialog for
						// GET_TRACK_INFO_DIALOG reads it to start the fetch.
						pendingItem = item2;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(index);

						if (item2 != null) {
							// describeTrack always wraps its text in listening_to; the app name
							// fallback covers an empty result.
							String text = describeTrack(item2);

							// Without a track text, share the app name.
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}

							// Build the sharing intent.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) startActivity(intent);
				}
				break;
			case 11: // downloads and plays the file
				if (playlist != null) {
					final AudioItem item3 = playlist.getItem(index);

					// Plays the track after downloading it. Only downloadable, non-live tracks
					// qualify. A PendingIntent wrapping a PLAY intent for AudioService goes to the
					// cache service, directly when connected or inside a DOWNLOAD intent
					// otherwise. The PLAY intent carries the index, the playlist id, the manager
					// prefix, the title, and a nested PendingIntent that reloads the saved
					// playlist.
					if ((item3 != null) && item3.isDownloadable() && !item3.type.isLiveStream()) {
						final int requestCode = RequestCodes.next();
						final Playlist nextPlaylist = playlist;
						final String title = item3.title;
						final Intent binder = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
						binder.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
						binder.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

						if (nextPlaylist != null) binder.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", nextPlaylist.id);

						binder.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio60195_PlaylistManager.getActionPrefix());

						if ((title != null) && !title.isEmpty()) binder.putExtra("syvito.somaligabay.extra.TITLE", title);

						final Intent loadIntent = Audio60195_PlaylistManager.createLoadIntent(this, "Audio60195_playlist.json");
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so with flags 0 the system keeps them apart instead of reusing a
						// matching earlier one.
						final PendingIntent loadPI = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						binder.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", loadPI);
						final PendingIntent pi = PendingIntent.getService(this, requestCode, binder, 0);

						if (pi != null) {
							if (cacheService != null) {
								cacheService.downloadFile(item3.uri, false, true, pi);
							} else {
								final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.somaligabay.extra.FROM_URI", item3.uri);
								intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
								intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pi);
								startService(intent);
							}

							getAnalyticsPrefix();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio60195");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // downloads the file
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);

					// Same eligibility test as the download-and-play case, but the download starts
					// without autoplay.
					if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.uri);
						} else {
							final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
							intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // cancels the download
				// Cancelling goes only through a connected cache service; with no connection
				// nothing is sent.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem item2 = playlist.getItem(index);
					if (item2 != null) cacheService.cancelDownload(item2.uri);
				}
				break;
			case 14: // plays the track
				// Groups 14 and 15 act the same way: they play the track and log a Play event.
				playTrack(index);
				getAnalyticsPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60195");
				break;
			case 15: // plays the track
				playTrack(index);
				getAnalyticsPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60195");
				break;
			case 16: // pauses the track
				if ((audioService != null) && (playlist != null)) {
					// Pause and stop act only when the service plays this list and the index is
					// the playlist's current one; a menu opened on another row does nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17: // stops the track
				if ((audioService != null) && (playlist != null)) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18: // rewinds the track to the start
				if ((audioService != null) && (playlist != null)) {
					boolean changed = false;

					// For the current track the player seeks to 0 and the cache record's progress
					// is zeroed; for any other track only the record is zeroed. Either way the
					// rows redraw so they show the reset.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) cacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					// Otherwise only reset its position in the cache record.
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // deletes the file
				if (playlist != null) {
					final AudioItem item2 = playlist.getItem(index);

					// Deletion goes to the cache service, directly when connected or as a DELETE
					// intent otherwise.
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteFile(item2.uri);
						} else {
							final Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/** Makes sure the app may write external storage before setting the
	 * track as a ringtone, notification or alarm sound. **/
	private void ensureStoragePermission(final int permission, final int index) {
		// The pending fields are set first so that the dialog and onRequestPermissionsResult can
		// finish the request later; the permission argument doubles as the request code. Codes 1
		// and 2 pass through as setAudioAs types 1 and 2, while code 3 becomes type 4.
		pendingRequestCode = permission;
		pendingRingtoneType = index;
		final int check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (check == PackageManager.PERMISSION_GRANTED) {
			switch (permission) {
				case 1:
					setAudioAs(index, 1);
					break;
				case 2:
					setAudioAs(index, 2);
					break;
				case 3:
					setAudioAs(index, 4);
					break;
				default:
					break;
			}

			// With the grant already in place the request finishes synchronously, so the pending
			// fields are cleared here.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		} else {
			// When Android asks for a rationale, a dialog comes first; its Yes button requests
			// with pendingRequestCode, which still holds the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() { @Override public final void onClick(final DialogInterface dialog, final int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio60195.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}},
					new DialogInterface.OnCancelListener() { @Override public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}});
			} else {
				// No rationale needed: the system prompt appears at once and
				// onRequestPermissionsResult continues the action.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
			}
		}
	}

	/** Displays a permission dialog with the given message. **/
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// Yes and No share one listener, which tells them apart by the button constant; cancelling
		// goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onClickListener).setNegativeButton(android.R.string.no, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/** Sets the pending ringtone, notification or alarm sound once the
	 * storage permission has been granted. **/
	@Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// requestCode is the pending action code (1, 2 or 3), and the track index comes from
		// pendingRingtoneType. An empty grantResults, as when the request is interrupted, counts
		// as denied. The pending fields are cleared in every case.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAs(pendingRingtoneType, 1);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAs(pendingRingtoneType, 2);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAudioAs(pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/** Asks the user to let the app change system settings. **/
	private void ensureWriteSettings(final int permission, final int index) {
		// Yes opens the system write-settings screen for this package with request code 50;
		// onActivityResult picks the action back up from the pending fields.
		pendingRequestCode = permission;
		pendingRingtoneType = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() { @Override public final void onClick(final DialogInterface dialog, final int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						Audio60195.this.startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}},
			new DialogInterface.OnCancelListener() { @Override public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}});
	}

	/** Returns true if the app may change system settings. **/
	private boolean canWriteSettings() {
		// Before API 23 (M) WRITE_SETTINGS is granted at install time, so the result is true; from
		// M on, Settings.System.canWrite decides.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * True when the path is non-null and differs from lastHtml, which StreamInfoTask's onError
	 * sets for codes -3 and -1. A live stream whose url matches it skips the fetch and shows only
	 * title and description.
	 */
	private boolean isNewStatus(final String path) {
		return (path != null) && !path.equals(lastHtml);
	}

	/** Fills in the track info and shows the track info dialog. **/
	void showTrackInfoAsync(final AudioItem item, final ShoutcastInfo i) {
		// May be called from a background task: the pending fields are cleared at once, and all
		// dialog work is posted to the main thread through handler.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() { @Override public final void run() {
				// removeDialog, unlike dismiss, makes onCreateDialog build a fresh progress dialog
				// the next time.
				removeDialog(GET_TRACK_INFO_DIALOG);

				// ShoutcastInfo.empty() is compared by reference. That instance means no stream
				// metadata, and only the title and description are shown.
				if ((i != null) && (i != ShoutcastInfo.empty())) {
					final String newLine = System.getProperty("line.separator");

					// Example: track title "Radio X" and song title "Tune" give "Radio X", an
					// empty line, then "Tune"; an empty song title leaves just the track title.
					if (i.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + newLine + newLine + i.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					// Five lines: online or offline (any nonzero status counts as online), current
					// and unique listeners, peak listeners, maximum listeners, and bitrate.
					trackInfoShoutcast = getString((i.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
						getString(R.string.metadata_current_listeners, i.currentListeners, i.uniqueListeners) + newLine +
						getString(R.string.metadata_peak_listeners, i.peakListeners) + newLine +
						getString(R.string.metadata_max_listeners, i.maxListeners) + newLine +
						getString(R.string.metadata_bitrate, i.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Stream info has no artist, album or year; blanking them hides the values left
				// over from an earlier dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				// showingTrackInfo must be true before showDialog, since onPrepareDialog leaves
				// the view unfilled when it is false.
				showDialog(SHOW_TRACK_INFO_DIALOG);
				isNewStatus(item.uri);
			}});
		}
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; onPrepareDialog fills
	 * them each time they show. The info view is kept in trackInfoView so that onPrepareDialog and
	 * onSaveInstanceState can reach it, and OK or cancel clears showingTrackInfo so a rotation
	 * does not reopen it.
	 */
	@Override protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(final DialogInterface dialog, final int which) { showingTrackInfo = false; }})
					.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(final DialogInterface dialog) { showingTrackInfo = false; }})
					.create();
				break;
			}
			case GET_TRACK_INFO_DIALOG: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running fetch and clears the pending
				// fields; with no task running, the cancel changes nothing else.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(final DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				}});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/** Fills the track info dialog, or starts fetching the track info
	 * while the progress dialog is shown. **/
	@Override protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		// Each section (artist, album, year, stream data, description) shows its heading, divider
		// line and text together only when its string is non-empty, and hides all three otherwise.
		if (dialogId == SHOW_TRACK_INFO_DIALOG) {
			if (!showingTrackInfo || (trackInfoView == null)) return;
			View headingView = null;
			View lineView = null;
			TextView textView = null;

			// Set the title.
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (textView != null) {
				// A null or empty title shows the track_has_no_title text instead.
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Process the artist.
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			// Process the album.
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);

			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			// Process the year.
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);

			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			// Process shoutcast data.
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			// Process the description.
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);

			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scrollView != null) {
						// Restore the scroll position once the view is laid out.
						scrollView.post(new Runnable() { @Override public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}});
					}
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
		} else if ((dialogId == GET_TRACK_INFO_DIALOG) && (pendingItem != null)) {
			final AudioItem item = pendingItem;

			// Live streams
			if (item.type.isLiveStream()) {
				if (!isNewStatus(item.uri)) {
					showTrackInfoAsync(item, ShoutcastInfo.empty());
				} else {
					// pendingItem stays set during the fetch, so a rotation saves it as
					// GettingTrackInfo and onCreate restores the progress dialog.
					pendingItem = item;

					// Retrieve metadata from the stream.
					final StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() { @Override public void onResult(final ShoutcastInfo info) {
						showTrackInfoAsync(item, info);
					}
					// For codes -3 and -1 the url is recorded in lastHtml, so isNewStatus returns
					// false for this stream on the next request and the fetch is skipped.
					@Override public void onError(final String html, final int code) {
						if ((code == -3) || (code == -1)) lastHtml = html;
					}};
					final StreamInfoTask dataSource = new StreamInfoTask(callback);
					pendingTask = dataSource;
					dataSource.execute(new String[] {item.uri});
				}
			// Assets, local files and Web files
			} else {
				pendingItem = item;
				// The callback clears the pending fields at once and posts the dialog swap to the
				// main thread. An empty or missing info title falls back to the playlist title.
				final TrackInfoListener callback = new TrackInfoListener() { @Override public void onTrackInfo(final TrackInfo info) {
					pendingTask = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() { @Override public final void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);

							if ((info != null) && (info.title.length() > 0)) {
								trackInfoTitle = info.title;
							} else {
								trackInfoTitle = item.title;
							}

							// A null info blanks artist, album and year.
							trackInfoArtist = (info != null) ? info.artist : "";
							trackInfoAlbum = (info != null) ? info.album : "";
							trackInfoYear = (info != null) ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(SHOW_TRACK_INFO_DIALOG);
						}});
					}
				}};

				if (item.isAsset()) {
					final AssetInfoTask task = new AssetInfoTask(callback);
					pendingTask = task;

					try {
						// Asset paths are relative to the playlist folder. Example: folder
						// "Audio60195/playlist_0" and uri "a.mp3" open
						// "Audio60195/playlist_0/a.mp3"; a null or empty folder leaves the uri as
						// it is.
						String path = item.uri;
						final String folder = playlist != null ? playlist.folder : null;
						if ((folder != null) && !"".equals(folder)) path = folder + "/" + path;
						final AssetFileDescriptor fd = getAssets().openFd(path);
						task.execute(fd);
					} catch (final IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;

						if (handler != null) {
							handler.post(new Runnable() { @Override public final void run() {
								removeDialog(GET_TRACK_INFO_DIALOG);
								showTrackInfoAsync(item, ShoutcastInfo.empty());
							}});
						}
					}
				} else { // local file or Web file
					final RemoteInfoTask streamTask = new RemoteInfoTask(callback);
					pendingTask = streamTask;
					streamTask.execute(new String[] {item.uri});
				}
			}
		// No track to get the info for.
		} else if (dialogId == GET_TRACK_INFO_DIALOG) {
			// With no pending item there is nothing to fetch, so the progress dialog is removed in
			// a posted step that runs after this preparation returns.
			if (handler != null) {
				handler.post(new Runnable() { @Override public final void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
				}});
			}
		}
	}

	/** Continues a pending ringtone request after returning from the
	 * system settings screen. **/
	@Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code ensureWriteSettings uses. The grant is read from canWriteSettings
		// rather than resultCode; if write access now holds, the pending action moves on to the
		// storage check, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Receives status updates from the ringtone setter service. **/
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!"syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"syvito.somaligabay.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Updates the activity when the playlist manager has loaded,
	 * expanded or failed to process the playlist. **/
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * isSamePlaylist is computed before the playlist field is replaced: it is false when there
		 * is no service or the service holds a different list, and true when the service holds
		 * this list or none at all.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean isSamePlaylist = true;

			if ("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) isSamePlaylist = false;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The new playlist comes from the manager's static slot, not from the intent; the
				// saved shuffle and repeat modes override whatever it held.
				final Playlist newPlaylist = Audio60195_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's position into the new list and
					// hands it over before the view refreshes, so the autoplay check in
					// refreshPlaylistView sees the new list in the service.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					// Save any repeat/shuffle changes.
					requestPlaylistSave();

					// The service gets the new object again when it was on the same list; with
					// audioService null, isSamePlaylist is false, so this branch never runs
					// without a service.
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerControls();

					if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			} else if ("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved could be loaded, so the list is rebuilt by expanding from the
				// resources.
				startPlaylistExpand();
			} else if ("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) isSamePlaylist = false;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Audio60195_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The progress is hidden after every expand result, even when the manager slot
				// held no playlist.
				hideRefreshProgress();
			} else if ("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("syvito.somaligabay.Audio60195.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String s = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

				if (s != null) {
					// valueOf throws if the status string is not a PlaylistStatus name; only
					// ERROR_EXPANDING hides the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(s);

					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/** Hands the given playlist to the service, keeping the service's
	 * current track and player state when it holds the same playlist. **/
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			final Playlist p = audioService.getPlaylist();

			// A service with no list simply receives newPlaylist with offset 0.
			if (p != null) {
				// isEqualTo compares with the playlist field, which both callers set to
				// newPlaylist first; when they are equal the index search is skipped.
				if (!p.isEqualTo(playlist)) {
					// A service holding a different playlist is left untouched: the method returns
					// before setPlaylist.
					if (!p.isSamePlaylist(newPlaylist)) return;

					// The old list's index is reused as it is only if that entry is the item the
					// service is on. Otherwise the service's item is searched in newPlaylist,
					// first as an item, then by uri. An index that fails isValidIndex leaves
					// newPlaylist's current index as it was.
					int j = p.getCurrentIndex();

					if ((j == -1) || !AudioItem.areSame(p.getItem(j), audioService.getCurrentItem())) {
						// Look up the service's current track in the new playlist.
						final AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							j = newPlaylist.indexOf(item);

							if (j == -1) j = newPlaylist.indexOfUri(item.uri);
						} else {
							j = -1;
						}
					}

					if (newPlaylist.isValidIndex(j)) newPlaylist.setCurrentIndex(j);
				}

				// Copies the service's playback state into newPlaylist.
				newPlaylist.playerState = audioService.getState();
			}

			// The offset goes back to 0 on every hand-over; auto resume is left as it is here,
			// unlike in playTrack.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {}
	}

	/** Updates the time, the seek bar, the title and the play/pause
	 * buttons from the audio service's broadcasts. **/
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored entirely unless the service plays this list, so playback of any
		 * other list leaves these controls unchanged.
		 */
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) return;

			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Preparing:
						// Preparing shows the pause button and zeroes progress and time before
						// playback starts.
						if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
						setPlayPauseVisibility(true);
						resetTimeBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						setPlayPauseVisibility(false);
						resetTimeBlink();

						// On stop the title is blanked, unless it already shows the no_track text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) setTrackTitleText("");
						break;
					case Playing:
						refreshPlayerControls();
						setPlayPauseVisibility(true);
						resetTimeBlink();
						break;
					case Paused:
						setPlayPauseVisibility(false);
						// Paused shows the play button and starts the time blinking; the Playing
						// case stops it through resetTimeBlink.
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}

				// Every state change redraws the rows so their contents follow the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions apply only once refreshPlayerControls has found the seek bar; onStop
				// sets it to null.
				if (seekBar != null) {
					final int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. If the service is stopped while the title shows
				// real text, the title is blanked instead of showing the new text.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) nowPlaying = "";
				}

				setTrackTitleText(nowPlaying);
			} else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				// Errors appear in the title line; a null message is ignored.
				final String errorText = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if (errorText != null) setTrackTitleText(errorText);
			}
		}
	}

	/** Brings the cache records of the playlist's tracks in line with the
	 * cached files and the player state. **/
	final class CacheSyncTask extends AsyncTask {

		/** Parent activity. **/
		Audio60195 activity;

		/**
		 * Runs on the main thread with the Boolean from doInBackground; a cancelled task does
		 * nothing, and a true result redraws the list.
		 */
		@Override protected final void onPostExecute(final Object o) {
			final boolean refresh = (Boolean) o;
			if (isCancelled()) return;

			if (refresh) {
				// Refresh the list for button state changes.
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Reads the activity's fields from a background thread, so activity must be set before
		 * execute. For each track with a cache entry, a retained entry loses its retain flag when
		 * its file is missing. A DOWNLOADED entry is marked retained if its file exists and is
		 * reset to NONE otherwise.
		 */
		@Override protected final Object doInBackground(final Object[] urls) {
			final Playlist p = activity.playlist;
			boolean needRefresh = false;

			if (p != null && activity.cacheService != null) {
				final boolean enableCache = NetworkState.isCacheAllowed();
				final boolean enableQueue = NetworkState.isAvailable();
				AudioItem currentTrack = null;

				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The current track is the service's item when it plays this list; otherwise
					// AudioItem.empty() is the item each track is compared with.
					currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();

					// isCancelled is checked on each pass, so onStop's cancel(true) stops the loop
					// between tracks.
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						final AudioItem item = activity.playlist.getItem(trackIndex);
						if (item == null) continue;
						final String path = item.uri;
						final boolean isCurrentTrack = item.isSameTrack(currentTrack);

						// If the entry exists in the cache, try to update its fields.
						if (activity.cacheService.hasEntry(path)) {
							final CacheItem cache = activity.cacheService.getItem(path);

							if (cache.retain) {
								boolean exists = false;

								// With caching not allowed, exists stays false even when the file
								// is present, so the retain flag is dropped.
								if (enableCache && (activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0)) {
									final String fullPath = activity.cacheService.getFilePath(cache.fileName);
									exists = new File(fullPath).exists();
								}

								// Drop the retain flag if the file is gone.
								if (!exists) {
									activity.cacheService.setRetain(path, false);
									needRefresh = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// Make sure that the downloaded file exists.
								boolean exists = false;
								if (enableCache && (activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0)) {
									final String fullPath = activity.cacheService.getFilePath(cache.fileName);
									exists = new File(fullPath).exists();
								}

								if (exists) {
									activity.cacheService.setRetain(path, true);
								} else {
									activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
								}

								needRefresh = true;
							}

							final CacheItem.CacheState state = cache.state;

							// QUEUED entries are sent to download only while the network is
							// available and the track is downloadable and not live.
							if (enableQueue && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isDownloadable() && !item.type.isLiveStream()) activity.cacheService.download(item.uri);
							// Reset states of files that are no longer current.
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!isSamePlaylist || !isCurrentTrack) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									needRefresh = true;
								}
							}
						}

						// Store the state of the current track.
						if (isSamePlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
								}
								needRefresh = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								needRefresh = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; no play states change.
					final int trackCount = activity.playlist.size();
					for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
						final AudioItem item = activity.playlist.getItem(trackIndex);

						if (item != null) {
							final String path = item.uri;

							// If the entry exists in the cache, try to update its fields.
							if (activity.cacheService.hasEntry(path)) {
								final CacheItem cache = activity.cacheService.getItem(path);

								if (cache.retain) {
									boolean exists = false;

									if (enableCache && (activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0)) {
										final String f = activity.cacheService.getFilePath(cache.fileName);
										exists = new File(f).exists();
									}

									// Drop the retain flag if the file is gone.
									if (!exists) {
										activity.cacheService.setRetain(path, false);
										needRefresh = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;

									// Make sure that the downloaded file exists.
									if (enableCache && (activity.cacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0)) {
										final String f = activity.cacheService.getFilePath(cache.fileName);
										exists = new File(f).exists();
									}

									if (exists) {
										activity.cacheService.setRetain(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}

									needRefresh = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService service = activity.cacheService;
			}

			// Autoboxed to Boolean for onPostExecute.
			return needRefresh;
		}

		@Override protected final void onCancelled() {}
	}

	/** Returns false when the device has no telephony. **/
	private boolean hasTelephony() {
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
		// false.
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/** Asks the ringtone service to set the track as a ringtone (1),
	 * notification sound (2) or alarm sound (4). **/
	private void setAudioAs(final int index, final int type) {
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and telephony for ringtones. The first failure shows its toast; only after
		// all pass does SetRingtoneService get the item, the playlist folder and the type.
		if (isStorageMounted()) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName throws for any type other than 1, 2 or 4, so only
						// those may reach this method.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					// No ringtones on devices without telephony.
					} else if (!hasTelephony() && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/** Helper method returns the ringtone type name. **/
	private String getRingtoneTypeName(final int type) {
		// Type 3 is not accepted here; ensureStoragePermission and onRequestPermissionsResult turn
		// alarm code 3 into type 4 before calling setAudioAs.
		String s = "";

		switch (type) {
			case 4:
				s = getString(R.string.alarm_sound);
				break;
			case 2:
				s = getString(R.string.notification_sound);
				break;
			case 1:
				s = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return s;
	}

	/**
	 * Compares the external storage state with MEDIA_MOUNTED; a read-only mount reports a
	 * different state and gives false.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Returns a string describing the specified track. **/
	private String describeTrack(final AudioItem item) {
		// Puts the title, then the album, artist and year that are present in parentheses joined
		// with ", ", then a shareable uri; with no title the uri alone is used. The result is
		// always wrapped in listening_to, even when empty. Example: title "T", artist "B", year
		// "1999", no album, shareable uri U gives listening_to("T (B, 1999) U").
		String text = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean haveAlbum = (album != null) && (album.length() > 0);
				final boolean haveArtist = (artist != null) && (artist.length() > 0);
				final boolean haveYear = (year != null) && (year.length() > 0);

				if (haveAlbum || haveArtist || haveYear) {
					title += " (";

					if (haveAlbum) {
						title += album;

						if (haveArtist) {
							title += ", " + artist;

							if (haveYear) title += ", " + year;
						} else if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) title += ", " + year;
					} else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				text = title;
			} else {
				final String url = item.uri;
				if ((url != null) && (url.length() > 0)) text = item.uri;
			}
		}

		text = getString(R.string.listening_to, text);
		return text;
	}

	/** Handles taps on the player controls. **/
	@Override public void onClick(final View view) {
		// Play gives the service this playlist and plays its current index, or 0 without a
		// playlist. Previous and next go through the service when it plays this list; otherwise
		// they only move the playlist's current index and redraw the rows.
		if (view == null) return;
		final int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				final Intent binder = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				binder.putExtra("syvito.somaligabay.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				binder.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				startService(binder);
				getAnalyticsPrefix();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60195");
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.stop) {
			if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// The shuffle icon toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
			// new mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeat = getRepeatMode();

			// Cycle through the repeat modes.
			switch (repeat) {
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

	//--------------------------------------------------------------------------
	// Refreshing the playlist

	private void showRefreshProgress() {
		// Before the menu exists the request is remembered in startProgressWhenReady and replayed
		// by onCreateOptionsMenu; once it exists, expanding the refresh item's action view shows
		// the progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// Clears the remembered request as well, so a later menu build does not restart the
		// progress.
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	//---------------------------------------------------------------------
	// Player service methods

	/** Updates the seek bar, the times, the title and the play/pause
	 * buttons from the audio service. **/
	private void refreshPlayerControls() {
		// The seek bar is looked up anew on each call, because onStop clears it. The controls are
		// live only while the service plays this list; otherwise everything resets to 0:00 and the
		// no_track title and the rows redraw.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, no text is set, or it
					// shows no_track, so an error or status text already on screen stays.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) setTrackTitleText(audioService.getNowPlayingText());

					final int position = audioService.getCurrentPosition();

					// If the player is uninitialized, the position is -1
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();

					// If the player is uninitialized, the duration is -1
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Schedules progressRunnable one second ahead; it posts itself again for as
					// long as the service keeps playing.
					if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
				} else {
					seekBar.setProgress(0);
				}

				// The listener seeks only for user drags and only while the service still plays
				// this list; the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public final void onProgressChanged(final SeekBar seek, final int progress, final boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override public final void onStartTrackingTouch(final SeekBar seek) {}
					@Override public final void onStopTrackingTouch(final SeekBar seek) {}
				});

				setPlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				resetTimeBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/** Asks the playlist manager to load the saved playlist if it is not
	 * older than the given age. **/
	private void requestPlaylistLoad(final long expectedFileAge) {
		// The manager is asked to load Audio60195_playlist.json if it is not older than the given
		// age in milliseconds; PlaylistManagerReceiver handles the loaded and not-loaded outcomes,
		// the latter by starting an expand.
		final Intent intent = new Intent("syvito.somaligabay.Audio60195.PlaylistManager.action.LOAD", null, this, Audio60195_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60195_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", expectedFileAge);
		startService(intent);
	}

	/** Asks the playlist manager to save the current playlist. **/
	private void requestPlaylistSave() {
		// The playlist travels through the manager's static slot, so it is set before
		// startService; the intent carries only the file name.
		final Intent intent = new Intent("syvito.somaligabay.Audio60195.PlaylistManager.action.SAVE", null, this, Audio60195_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60195_playlist.json");
		Audio60195_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button shows and play hides only when playing is requested and the service plays
	 * this list; otherwise play shows. Example: a service playing a different list still leaves
	 * the play button here.
	 */
	private void setPlayPauseVisibility(boolean play) {
		play = play && isPlayingCurrentPlaylist();

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (play) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Off shows the shuffle drawable in the secondary color; on recolors the current drawable with
	 * the primary color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		final ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (indicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL: // no shuffle
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE: // shuffle
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
	 * drawable and differ only in color, secondary for off and primary for all.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		final ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicatorRepeat != null) {
			switch (mode) {
				case OFF: // no repeat
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK: // repeat one track
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS: // repeat all tracks
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/** Shows a short toast, reusing the same Toast object. **/
	private void showToast(final String text) {
		// Reusing one Toast replaces the text of a toast already on screen instead of queuing
		// another; empty text shows nothing.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/** Sets the total time text. **/
	private void setTotalTimeText(final String time) {
		// The view is cached on first use; a layout without it makes the call do nothing.
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/** Sets the current time text. **/
	private void setCurrentTimeText(final String time) {
		// Caching currentTimeView here also lets the blink runnable and resetTimeBlink act, since
		// both need it.
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	/** Sets the status text field. Caches the field view for fast access.
	 * Must be called from the main thread. **/
	private void setTrackTitleText(final String status) {
		// statusText is stored even when the view is missing, so onSaveInstanceState and the
		// receivers still see the latest text.
		statusText = status;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(status);
	}

	/** Stops the blinking and shows the current time. **/
	private void resetTimeBlink() {
		// Does nothing until setCurrentTimeText has cached currentTimeView.
		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor() { return false; }

	@Override protected boolean isDetailActivity() { return false; }

	/** Updates the seek bar and the current time every second while playing. **/
	private Runnable progressRunnable = new Runnable() { @Override public final void run() {
		// Runs on the main thread through the seek bar's queue and posts itself every 1000 ms
		// while the service reports playing. It stops once playing ends or the seek bar is gone
		// after onStop.
		if (audioService != null) {
			if (seekBar != null) {
				final int position = audioService.getCurrentPosition();

				// If the player is uninitialized, the position is -1
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Continue the timer loop if still playing.
				if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	}};
}
