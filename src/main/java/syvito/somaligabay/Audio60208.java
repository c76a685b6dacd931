/*
 * Shows a list of audio tracks and plays them through a bound AudioService. AudioCacheService
 * handles track downloads, deletions and saved progress, and SetRingtoneService assigns tracks as
 * system sounds. The Playlist is either built straight from the track resource arrays in onCreate
 * or loaded, expanded and saved by Audio60208_PlaylistManager, which hands it back through its
 * static current-playlist slot and announces the result with local broadcasts; the receivers then
 * adopt it, sync it into the service with syncServicePlaylist and redraw the list with
 * refreshList. onStart binds the service and registers the receivers, onStop unbinds and
 * unregisters, and the handlers share the audioService and playlist fields and the cached views.
 * An auto-play request waits until both a playlist and a connected service exist, while
 * pendingRingtoneType and pendingItemPosition carry a sound request across the write-settings
 * screen and the storage permission prompt.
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

public class Audio60208 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares one checker; isParentReachable is the only shown user and
	 * passes it the key "material".
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not yet set; onCreate fills it from AppInfo.getAppId, and it is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;

	/**
	 * The same file name goes with every load, save and expand request to the playlist manager and
	 * with the load intent embedded in a play-only request, so all of them work on one stored
	 * playlist.
	 */
	private final static String PLAYLIST_FILENAME = "Audio60208_playlist.json";

	/**
	 * Index of the track to play once the service is connected, or -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true and no explicit track is waiting, track 0 is played once playlist and service are
	 * both present; onCreate resets it and onServiceConnected and refreshList clear it after
	 * acting.
	 */
	private boolean autoPlayPending;

	private static boolean firstRun = true;

	/**
	 * Used to receive broadcasts from AudioService, SetRingtoneService
	 * and Audio60208_PlaylistManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver field is non-null only while registered: onStart creates and registers it when
	 * null, and onStop unregisters it and sets it back to null, so each start and stop pair
	 * registers it once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Kept so the first fully visible row can be saved under "listIndex" in savePlayerState and
	 * scrolled back to in restoreListPosition.
	 */
	private LinearLayoutManager layoutManager;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so repeated shuffle or repeat toggles replace the shown
	 * text instead of queuing new toasts.
	 */
	private Toast toast = null;
	/**
	 * These starting values hold until applyThemeColors resolves the toolbar theme or receives a
	 * tint; primaryColor marks active indicators and secondaryColor inactive ones.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Last swatch passed to onToolbarSwatchReady, used as the background of the music controls.
	 */
	private int toolbarSwatchColor;

	/**
	 * The AudioService that plays audio.
	 */
	private AudioService audioService;

	/**
	 * Set and cleared by cacheServiceConnection's callbacks.
	 */
	private boolean cacheBound;

	/**
	 * If cacheBound is true, references AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	private MetadataLoader playlistHolder;

	/**
	 * These flags gate the share item in the options menu and the ringtone, notification, alarm
	 * and share entries in the context menu; onContextItemSelected checks each flag again before
	 * acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareOptionAllowed = false;

	/**
	 * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A ServiceConnection instance used to bind the AudioService.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a ServiceBinder; the reference it holds may still yield null,
			// which the null checks on audioService below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// Marks that onStop must unbind. bindPending stays true until onStop, so onStart will
			// not issue a second bind meanwhile.
			serviceBound = true;
			refreshPlaybackControls();
			// On reconnecting to a service that is paused on this playlist, the current time
			// starts blinking again as it does after a Paused broadcast.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				// If the service already holds this playlist, use its copy.
				Playlist oldPlaylist = audioService.getPlaylist();
				// A service already holding a non-empty playlist keeps it: the activity adopts
				// that copy only when isSamePlaylist matches, and a different playlist in the
				// service is neither replaced nor adopted here.
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(oldPlaylist)) {
						playlist = oldPlaylist;
						audioService.startPosition = 0; // reset retries
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				} else {
					// New playlist: put the one in the adapter into the service.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0; // reset retries
					audioService.setAutoResume(false);
				}
				// An explicit index from the launch intent wins over autoPlayPending; both are
				// cleared so the request runs once. Example: launched with AutoPlayTrack 3,
				// playTrack(3) runs and autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Repeated after connecting because getShuffleMode and getRepeatMode may fall back to
			// the service's modes, which were unknown before.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * A ServiceConnection instance used to bind the AudioCacheService.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// selectFile runs before mergeAndDelete on every connection, each with the file name
			// shown here.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio60208_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The holder is dropped along with the cache connection.
			playlistHolder = null;
		}
	};

	/**
	 * Whether we need to unbind from AudioService
	 */
	private boolean serviceBound = false;

	/**
	 * True if we are in the middle of binding to AudioService
	 */
	private boolean bindPending = false;

	/**
	 * Set when the refresh progress should be shown once the menu item exists.
	 */
	private boolean progressRequested;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it becomes true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until the menu is created or when refresh was removed; showRefreshAction then records
	 * the request in progressRequested instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * If this is true, a Dialog whose view is trackInfoView will be displayed
	 */
	boolean showingTrackInfo;

	/**
	 * Tracks information inflated into a layout.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across recreation and reapplied after the
	 * dialog is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * If track information is currently being retrieved, pendingTrackItem
	 * is non-null and this is the AudioItem for which it's looking up information.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info lookup; cancelled in onDestroy and when the progress dialog is cancelled,
	 * and cleared by each result path.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last stream whose info lookup failed; hasNewNowPlaying compares against it to
	 * skip a repeat lookup. It is written by the stream lookup's error callback, which posts its
	 * UI work through handler, and is volatile so the UI thread sees the new value.
	 */
	volatile String lastBadHtml;

	/**
	 * Replaced as a whole by the playlist manager broadcasts, or by the service's own copy in
	 * onServiceConnected when both describe the same playlist.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;

	/**
	 * The text last shown as the now playing title.
	 */
	private String statusText;

	@Override
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio60208_activity_title);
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

	/**
	 * Empty and without a super call, so leaving through the Home key runs no superclass behavior
	 * here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Work runs in this order: inflate and wire the controls, set up the list, restore saved
	 * state, read the auto-play extra, obtain the playlist, then apply colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Becomes true when the info dialog was open or a lookup was in progress before
		// recreation; it selects the playlist's maximum age below.
		boolean showingInfo;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio60208_activity_title);

		// Inflate the play/pause/progress controls.

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) // do this only once
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) // do this only once
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if (ib != null) { // make content view optional
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.next);
		if (ib != null) {
			ib.setOnClickListener(this);
		}
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		// audio_main must contain this view: it is used here, in playTrack and in
		// refreshPlaybackControls without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAppId(this);

		if (savedInstanceState != null) {
			// Keys read here must match the ones written in onSaveInstanceState.
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup interrupted by recreation counts as showing info, so onPrepareDialog can
			// restart it with the restored item.
			if (pendingTrackItem != null)
				showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the title text without waiting for the service.
			if (statusText != null)
				setNowPlayingTitle(statusText);
			progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			// Restored so the branch below keeps the value while the manager is still busy.
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh start, so recreating the activity does not play the track a
			// second time.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Audio60208_PlaylistManager.isLoadingOrExpanding(this)) {

			// Whether the manager must expand the playlist is decided from the track types and
			// files arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio60208_track_types, R.array.Audio60208_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start asks for a playlist no older than 86400000 ms, one day; when the
				// info dialog was open or a lookup was pending the maximum age is 0.
				long maxAge = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {

				// Build the playlist from the built-in resources.

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The folder is the same as in expandPlaylist; asset paths for track info lookups
				// are prefixed with it.
				expander.folder = "Audio60208/playlist_35";
				expander = expander.fromResources(this,
						R.array.Audio60208_track_files,
						R.array.Audio60208_track_titles,
						R.array.Audio60208_track_descriptions,
						R.array.Audio60208_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// Both playlist paths use the class name as id, so playlists from either path
				// carry the same id.
				expander.id = getClass().getName();
				playlist = expander.build();
				// Shows the built playlist and handles any pending auto-play.
				refreshList();
			}
		} else {
			// The playlist manager is already loading or expanding the playlist.

			if (savedInstanceState == null) {
				// On a fresh start both flags are set from isExpandable in one chained assignment;
				// after recreation the restored values stay.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio60208_track_types, R.array.Audio60208_track_files);
			}
			// If the menu does not exist yet, showRefreshAction only sets progressRequested and
			// onCreateOptionsMenu shows the progress later.
			if (Audio60208_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// rotation stays -1 when no default display is returned.
		if (display != null) rotation = display.getRotation();
		applyThemeColors(-1); // -1 takes the colors from the toolbar theme
	}

	/**
	 * Sets the colors of the playback controls. With -1 the primary color
	 * is taken from the toolbar theme, otherwise tintColor is used.
	 */
	private void applyThemeColors(int tintColor) {
		// Example: with -1 the primary color comes from the toolbar theme when it resolves and
		// otherwise keeps its previous value; secondaryColor starts equal to primaryColor and is
		// then derived from the theme. Play, pause, previous, next, the title and both times get
		// the primary color, and the shuffle and repeat indicators the secondary one.
		if (tintColor == -1) {
			int primaryId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (primaryId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryId));
			}
		} else {
			primaryColor = tintColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(primaryColor);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(primaryColor);
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Colors the music controls with the toolbar swatch and tint colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int tintColor) {
		// A swatch of -1 leaves the controls' background as it is, but the colors are still
		// reapplied with tintColor, which may itself be -1.
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			// set the background color of the music controls to be the Toolbar color
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) ll.setBackgroundColor(this.toolbarSwatchColor);
		}
		applyThemeColors(tintColor);
	}

	/**
	 * Yields "audio_event" from the lowercased type name.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind already under way is not repeated; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent bindService = new Intent("syvito.somaligabay.audio.action.START",
					null, this, AudioService.class);
			bindService.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(bindService, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The actions here are the ones AudioServiceReceiver handles; adding CATEGORY_DEFAULT
			// lets intents that carry that category still match.
			IntentFilter stateFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			stateFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			stateFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			stateFilter.addAction("syvito.somaligabay.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The service is usually not connected yet, so this shows the no-track state until
		// onServiceConnected refreshes it.
		refreshPlaybackControls();
	}

	/**
	 * True when the playlist goes through the manager; such a playlist is stored in
	 * PLAYLIST_FILENAME, saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	private int rotation = -1;

	/**
	 * Set while the activity is being recreated for a configuration change.
	 */
	private boolean retainingConfig;

	@Override
	protected void onRestart() {
		super.onRestart();
		// The manager's stored status decides: EXPANDED expands again, SAVED reloads with a
		// one-day maximum age, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus p = Audio60208_PlaylistManager.readStatus(this);
			if (p == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (p == PlaylistStatus.SAVED) {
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
		// Saves the list position and playback state before the activity leaves the foreground.
		savePlayerState();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio60208_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Clearing both flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so they are looked up again from the current layout; a null titleView also makes
		// refreshPlaybackControls reread the title from the service.
		titleView = null;
		seekBar = null;

		// currentTimeView is kept, so hideTitleBlink can still stop the blinker and leave the time
		// visible.
		hideTitleBlink();
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A lookup still running is cancelled so its callback does not act on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live only while the dialog is showing; otherwise no offset is
		// written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRequested);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// we will retrieve these from onCreate instead
	}

	/**
	 * Asks the playlist manager to expand the playlist from the track
	 * resources and save it afterwards.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio60208.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio60208_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio60208/playlist_35";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio60208_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio60208_track_files);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio60208_track_titles);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio60208_track_descriptions);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio60208_track_types);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the result after expanding, so the next onRestart can load it instead
		// of expanding again.
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the busy indicator until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
		// it.
		showRefreshAction();
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheRefreshTask refreshTask;

	/**
	 * Called when the user clicks an item in the Recycler view.
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION, -1, are ignored.
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio60208");
	}

	private void refreshList() {
		if (recyclerView == null) return;
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio60208));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls to the row saved by savePlayerState.
		restoreListPosition();

		// Start a pending auto-play if the service is not busy with this playlist.

		if (playlist != null && audioService != null) {
			// A pending track is played only if the service is stopped, or paused on another
			// playlist. Example: paused on this same playlist, autoPlayTrack is cleared without
			// playing, so the paused track keeps its place.
			if (autoPlayTrack >= 0) {
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistPlaying) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Nothing is pending, so autoPlayPending is left untouched.
				if (!autoPlayPending)
					return;
				boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playlistPlaying) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}

	}

	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			// The service receives the playlist and then a play intent with the index; with no
			// adapter item or no service, nothing is sent.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0; // reset retries
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing titleView makes the next refreshPlaybackControls take the title from the
			// service.
			titleView = null;
			// Binding with the play intent reconnects the service, and onServiceConnected then
			// refreshes the controls.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackControls();
		}
	}

	/**
	 * Context menu group ids.
	 */
	private final static int CONTEXT_MENU_RINGTONE = 1;
	private final static int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_SHARE = 4;
	private final static int CONTEXT_MENU_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_PLAY_ONLY = 11;
	private final static int CONTEXT_MENU_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private final static int CONTEXT_MENU_PLAY = 14;
	private final static int CONTEXT_MENU_STREAM = 15;
	private final static int CONTEXT_MENU_PAUSE = 16;
	private final static int CONTEXT_MENU_STOP = 17;
	private final static int CONTEXT_MENU_RESET = 18;
	private final static int CONTEXT_MENU_DELETE = 19;

	/**
	 * Pending ringtone request types, also used as permission request codes.
	 */
	private final static int MSG_RINGTONE = 1;
	private final static int MSG_NOTIFICATION = 2;
	private final static int MSG_ALARM = 3;

	/**
	 * Managed dialog ids; they are separate from the MSG_ request codes even where the numbers
	 * match.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	public static final int REQUEST_MODIFY_SETTINGS = 50;

	/**
	 * Shuffle and repeat modes live in this named preferences file, apart from the activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return Audio60208.this.getSharedPreferences("syvito.somaligabay.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The new mode goes to the service, the local playlist, the indicator and the preferences in
	 * that order; commit writes synchronously. A null or empty status, as the menu path passes,
	 * shows no toast.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode newMode, String status) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIndicator(newMode);

		// Save the repeat mode to local storage.

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
			showToast(status);
	}

	/**
	 * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
	 * reshuffled only when hasSameOrder reports that its order differs from the local playlist, or
	 * when there is no local playlist.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode newMode, String status) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				} else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);

		// Save the shuffle mode to local storage.

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
			showToast(status);
	}

	/**
	 * Returns the saved RepeatMode, or else the one of the playlist, or else
	 * the one of the AudioService, or else OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// getSavedRepeatMode returns OFF when nothing is stored, so the fallbacks below are
		// reached only when getPrefs yields null.
		Playlist.RepeatMode newMode = getSavedRepeatMode();

		if (newMode == null) {
			if (playlist != null)
				newMode = playlist.repeatMode;
			else if (audioService != null)
				newMode = audioService.getRepeatMode();
			else
				newMode = Playlist.RepeatMode.OFF;
		}
		return newMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist and
		// service fallbacks apply only when getPrefs yields null.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode(); // from saved preferences

		// If there are no preferences, use the playlist, then the
		// AudioService, or default to sequential.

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

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode modeFromPrefs = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a name that is not a RepeatMode
			// constant; applyRepeatMode stores name(), so values it wrote read back.
			modeFromPrefs = Playlist.RepeatMode.valueOf(modeName);
		}
		return modeFromPrefs;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode modeFromPrefs = null;

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf needs a ShuffleMode constant name, which applyShuffleMode writes with
			// name().
			modeFromPrefs = Playlist.ShuffleMode.valueOf(modeName);
		}
		return modeFromPrefs;
	}

	private void restoreListPosition() {
		// Mode 0 is MODE_PRIVATE; getPreferences uses a file private to this activity. With no
		// saved value the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	private void savePlayerState() {
		if (layoutManager != null) {
			// -1 comes back when no row is fully visible, as with an empty list, and is stored as
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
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
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon when shareOptionAllowed, and
		// removed otherwise.
		if (shareOptionAllowed) {
			MenuItem m = menu.findItem(R.id.share);
			if (m != null) {
				m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (m != null) {
					m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					m.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only when needed, and a deferred progress
		// request is shown as soon as it exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRequested)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); // don't need a refresh menu
		}
		return super.onCreateOptionsMenu(mi, menu, true);
	}

	/**
	 * Checks the submenu items matching the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				int selectedItem = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(selectedItem);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				int selectedItem = R.id.repeat_mode_off;
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the Off item.
				switch (getRepeatMode()) {
					case ONE_TRACK:
						selectedItem = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedItem = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(selectedItem);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem aItem ) {
		// If this item was not handled in the switch,
		// it will be passed to super.onOptionsItemSelected

		boolean dirty = false;

		// dirty marks the item as handled; the shuffle cases leave it false, so those items also
		// reach super.onOptionsItemSelected.
		switch (aItem.getItemId()) {

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				dirty = true;
				break;
			}

			case R.id.refresh: {
				// The list position is saved before the playlist is rebuilt.
				savePlayerState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio60208");
				dirty = true;
				break;
			}

			case R.id.share:
				String message = "";

				// Example: now playing "X" with a shareable URI "u" gives the listening_to text
				// for "X" followed by " u". Without a track in the service the playlist's current
				// item is used, and if the message is still empty the app name is shared.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (
							nowPlaying != null && nowPlaying.length() > 0
									&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (message.length() > 0)
							message += " ";
						message += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					message = buildShareText(item);
				}
				if (message.length() == 0)
					message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				dirty = true;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				dirty = true;
				break;

			// The repeat items need a playlist; without one they fall through to super.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					dirty = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					dirty = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					dirty = true;
				}
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			default:
				break;
		}

		return dirty || super.onOptionsItemSelected(aItem);
	}

	/*
	 * Checks if the audio service is running and, if so, if the playlist is the
	 * same as the one the audio service is set to play.
	 */
	private boolean isPlaylistPlaying() {
		// Compares only which playlist the service holds, not whether it is playing.
		return (audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Flipped on every Blinker tick; when false the tick hides the time.
	 */
	private boolean blinkOn; // is the time indicator currently shown by the blinker

	/*
	 * Called when the user clicks and holds an item in the list.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu aMenu, int aPosition) {
		// The entry's item id is the list position and its group id the action; the ringtone entry
		// also needs telephony.
		if (playlist != null && playlist.isValidIndex(aPosition)) {
			AudioItem audioItem = playlist.getItem(aPosition);
			if (audioItem != null) {
				aMenu.setHeaderTitle(audioItem.title);
				aMenu.add(CONTEXT_MENU_TRACK_INFO, aPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
				aMenu.add(CONTEXT_MENU_RINGTONE, aPosition, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				aMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, aPosition, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				aMenu.add(CONTEXT_MENU_ALARM_SOUND, aPosition, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				aMenu.add(CONTEXT_MENU_SHARE, aPosition, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {

		final int index = aItem.getItemId();
		// Entries without a position go straight to super.
		if (index == -1)
			return super.onContextItemSelected(aItem);
		boolean dirty = false;
		Intent updateIntent;
		AudioItem audioItem;

		switch (aItem.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						// onPrepareDialog starts the lookup for pendingTrackItem when the progress
						// dialog is shown.
						showDialog(DIALOG_PROGRESS); // call removeDialog(DIALOG_PROGRESS) when done
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneAllowed) {
					// Each sound type first needs the write-settings grant and then the storage
					// permission; without the grant the settings screen is offered first.
					if (canWriteSettings()) {
						requestRingtonePermission(MSG_RINGTONE, index);
					} else {
						requestWriteSettings(MSG_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(MSG_NOTIFICATION, index);
					} else {
						requestWriteSettings(MSG_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(MSG_ALARM, index);
					} else {
						requestWriteSettings(MSG_ALARM, index);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					String message = "";
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							message = buildShareText(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// The track is downloaded, and the cache service fires the play PendingIntent when
			// done. Two separate RequestCodes.next() values give the play and load PendingIntents
			// distinct request codes; the local playlist shadows the field.
			case CONTEXT_MENU_PLAY_ONLY:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
						final int id = RequestCodes.next();
						Playlist playlist = this.playlist;
						String title = playlistItem.title;
						// Download the track and let the cache service start playback when done.
						Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
						playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
								Audio60208_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
						Intent loadIntent = Audio60208_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pi = PendingIntent.getService(this, id, playIntent, 0);

						if (pi != null) {
							// A bound cache service takes the request directly; otherwise the same
							// download is started by intent with the play PendingIntent as an
							// extra.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(playlistItem.uri, false, true, pi);
							} else {
								Intent i = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("syvito.somaligabay.extra.FROM_URI", playlistItem.uri);
								i.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
								i.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pi);
								startService(i);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio60208");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					// Live streams and tracks that are not downloadable are skipped.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							updateIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							updateIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
							updateIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
							startService(updateIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; there is no intent fallback.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60208");
				break;
			case CONTEXT_MENU_STREAM:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60208");
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service holds.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0; // reset retries
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0; // reset retries
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_RESET:
				if (audioService != null && playlist != null) {
					boolean currentItem = playlist.isSamePlaylist(audioService.getPlaylist());
					// The current track is rewound and its saved progress cleared; for any other
					// track only the saved progress is cleared, and only when the cache service is
					// bound.
					if (currentItem && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0; // reset retries
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						dirty = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							dirty = true;
						}
					}
					if (dirty) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.uri);
						} else {
							updateIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							updateIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
							startService(updateIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
		}
		// True is returned for every handled group, even when its checks let nothing happen.
		return true;
	}

	/**
	 * The pending request is stored first because the permission result and the rationale dialog
	 * both arrive later. Example: MSG_ALARM with permission already granted calls setRingtone with
	 * TYPE_ALARM and clears the pending values at once.
	 */
	private void requestRingtonePermission(final int modType, final int index) {
		// Store the pending request for use in onRequestPermissionsResult().
		pendingRingtoneType = modType;
		pendingItemPosition = index;
		int permissionState = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		//If permission has not been granted, the permission must be requested
		if (permissionState != PackageManager.PERMISSION_GRANTED) {
			// Explain why the permission is needed before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from pendingRingtoneType when
										// the button is pressed, so onRequestPermissionsResult can
										// tell the sound type from it.
										ActivityCompat.requestPermissions(
												Audio60208.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType );
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingItemPosition = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
							}
						});
			} else {
				// modType doubles as the request code, matching the cases in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, modType);
			}
		} else {
			// Permission already granted, so set the sound right away.
			switch (modType) {
				case MSG_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case MSG_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MSG_ALARM:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingItemPosition = -1;
		}
	}

	/**
	 * Yes and no share one listener, which tells them apart by the button value it receives.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// An empty grantResults array means the request was cancelled, and then no sound is set.
		switch (requestCode) {
			case MSG_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted...
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MSG_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted...
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MSG_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) { // permission was granted...
					setRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed to super.
		pendingRingtoneType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * The pending values stay set while the settings screen is open, so onActivityResult can
	 * continue the request.
	 */
	private void requestWriteSettings(final int modType, final int index) {
		pendingRingtoneType = modType;
		pendingItemPosition = index;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the write-settings screen for this package; the outcome
								// arrives in onActivityResult with REQUEST_MODIFY_SETTINGS.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:syvito.somaligabay"));
								startActivityForResult(intent, REQUEST_MODIFY_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingItemPosition = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * The lookup fields are cleared at once, while the dialog work is posted to handler so it runs
	 * on the UI thread even when a lookup callback calls this from another thread.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_PROGRESS); // get rid of the progress dialog
					// ShoutcastInfo.empty() is compared by reference, so only that shared instance
					// counts as no info. Example: item title "T" with song title "S" gives "T",
					// two line separators, then "S".
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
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
					showDialog(DIALOG_TRACK_INFO); // call removeDialog(DIALOG_TRACK_INFO) when done
					hasNewNowPlaying(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true if the URL is not the last one whose stream
	 * information could not be read.
	 */
	private boolean hasNewNowPlaying(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_PROGRESS: {
				// Cancelling the progress dialog cancels the running lookup and removes the dialog
				// so it is built fresh next time.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				// The inflated view is kept in trackInfoView for onPrepareDialog and for saving
				// the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills in the track info dialog, or starts looking up the track
	 * information while the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is shown with its heading and divider only when its text is non-empty, and
		// hidden as a whole otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View headingView;
				View lineView;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							// Posting the scroll lets it run after the dialog is laid out, when
							// the restored offset can apply.
							sv.post(new Runnable() {
								@Override
								public void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null)
						headingView.setVisibility(View.GONE);
					if (lineView != null)
						lineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_PROGRESS) {
			// After recreation the managed progress dialog is prepared again with pendingTrackItem
			// restored in onCreate, so the lookup starts over.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last lookup failed skips the network and shows the dialog
					// with empty info.
					if (!hasNewNowPlaying(item.uri)) {
						loadTrackInfo(item, ShoutcastInfo.empty());
					} else {
						pendingTrackItem = item;
						StreamInfoTask.ResultCallback callback =
								new StreamInfoTask.ResultCallback() {
									@Override
									public void onResult(ShoutcastInfo info) {
										loadTrackInfo(item, info);
									}

									@Override
									public void onError(String html, int code) {
										pendingTask = null;
										pendingTrackItem = null;
										lastBadHtml = item.uri;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_PROGRESS);
												}
											});
										}
									}
								};
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						pendingTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener callback = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo metadata) {
							pendingTask = null;
							pendingTrackItem = null;
							trackInfoTitle = item.title;
							if (metadata != null) {
								String trackArtist = metadata.artist;
								trackInfoArtist = trackArtist != null ? trackArtist : "";
								String trackAlbum = metadata.album;
								trackInfoAlbum = trackAlbum != null ? trackAlbum : "";
								String trackYear = metadata.year;
								trackInfoYear = trackYear != null ? trackYear : "";
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;
						try {
							String uriString = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "Audio60208/playlist_35" and uri "a.mp3" open the
							// asset "Audio60208/playlist_35/a.mp3".
							if (folder != null && !"".equals(folder))
								uriString = folder + "/" + uriString;
							assetTask.execute(getAssets().openFd(uriString));
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_PROGRESS);
									}
								});
							}
						}
					} else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						remoteTask.execute(item.uri);
					}
				}
			} else {
				// With no item to look up, the progress dialog is dismissed right away.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_MODIFY_SETTINGS) {
			// Back from the settings screen, a granted write permission moves the pending request
			// on to the storage permission; otherwise the request is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemPosition != -1)
					requestRingtonePermission(pendingRingtoneType, pendingItemPosition);
			} else {
				pendingRingtoneType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Only a manager that reports PHONE_TYPE_NONE means no telephony; a null manager counts as
		// telephony.
		return !(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	private int pendingRingtoneType = -1;
	private int pendingItemPosition = -1;

	/**
	 * Starts SetRingtoneService to set the track at the position as the
	 * given kind of sound.
	 */
	private void setRingtone(int aPosition, int aRingtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem a = playlist.isValidIndex(aPosition) ?
						playlist.getItem(aPosition) : null;
				if (a != null) {
					if (a.type.isLiveStream()) { // this is a stream, cannot use ringtone
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aRingtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && aRingtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", a);
					intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", aRingtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item
							,Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist
						,Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(aRingtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			default:
				// Callers pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds share text from the title, artist, album name and year of
	 * a track, falling back to its URI when it has no title.
	 */
	private String buildShareText(AudioItem item) {
		String message = "";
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
					message = title + " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				} else {
					message = title;
				}
				if (item.hasShareableUri()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/**
	 * Handles the buttons of the music controls.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given the playlist before the play intent, which asks for the
					// current index, or 0 with no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0; // reset retries
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60208");
				}
			} else if (id == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
			} else if (id == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
			} else if (id == R.id.prev) {
				// If the service holds this playlist it moves to the previous track; otherwise
				// only the local index moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same rule as previous: the service advances when it holds this playlist,
				// otherwise only the local index moves.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				String status;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					status = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					status = getString(R.string.audio_shuffle_is_off);
				}
				applyShuffleMode(newMode, status);
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				switch (getRepeatMode()) {
					case OFF: {
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						applyRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is recorded and onCreateOptionsMenu
	 * shows it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRequested = false;
		} else {
			progressRequested = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRequested = false;
	}

	/**
	 * With no service or another playlist in it, the controls reset to 0:00 and the no-track
	 * title. Otherwise the seek bar spans the duration, -1 positions show as 0:00, and the title
	 * is taken from the service only when the title view is not cached or the no-track text is
	 * shown.
	 */
	private void refreshPlaybackControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistPlaying()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setNowPlayingTitle(getString(R.string.no_track));
				hideTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				// This is the current playlist: show the duration and current position,
				// update the Play/Pause buttons and title.

				seekBar.setEnabled(true);
				if (audioService.hasTrack()) { // play or pause
					int maximum = audioService.getDuration();
					seekBar.setMax(maximum);
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					// Get the status from audioService.
					{
						setNowPlayingTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second refresh loop; progressUpdater keeps rescheduling
						// itself while the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when this playlist is in the service; the time
				// label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(formatTime(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar bar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar bar) {
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maximumAgeMilliseconds) {
		Intent intent = new Intent("syvito.somaligabay.Audio60208.PlaylistManager.action.LOAD",
				null, this, Audio60208_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("syvito.somaligabay.Audio60208.PlaylistManager.action.SAVE",
				null, this, Audio60208_PlaylistManager.class);
		saveIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager reads the playlist to save from its static slot, so it is set before the
		// service starts.
		Audio60208_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when the service plays this playlist; playing another playlist still
		// shows Play.
		boolean onCurrentPlaylist = isPlaying && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (onCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (onCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton ib = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			// Sequential resets the icon and dims it with the secondary color; shuffle keeps the
			// icon in the primary color.
			switch (newMode) {
				case SEQUENTIAL:
				default:
					ib.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView iv = (ImageView)
				findViewById(R.id.indicator_repeat);
		if (iv != null) {
			// OFF and ALL_TRACKS use the same icon and differ only in color; the primary color
			// filter set last is the one that shows.
			switch (newMode) {
				case OFF:
				default:
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Created during construction on the main thread, so posted work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	private SeekBar seekBar;

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * The view is cached on first use and, unlike titleView, not cleared in onStop.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	private static String formatTime(int milliseconds) {
		return TimeFormatter.format(milliseconds);
	}

	/**
	 * Updates the seek bar every second while the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(formatTime(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private TextView titleView;

	/**
	 * statusText is recorded even when the view is missing, so it is saved in the bundle and
	 * compared in refreshPlaybackControls.
	 */
	private void setNowPlayingTitle(String message) {
		statusText = message;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(message);
	}

	private void hideTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False for a null or empty name or when the cache service is not bound.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the given playlist to the AudioService, keeping the current track
	 * and playback state when the service holds an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// When the service's playlist isEqualTo the current field, only the player state is
			// copied. Otherwise a different playlist in the service makes this return without
			// handing over, and for the same playlist the current track is carried across.
			// Example: the service is on an item at old index 4 that sits at 2 in newPlaylist, so
			// newPlaylist's index becomes 2.
			if (oldPlaylist != null) {
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// If the old index does not match the service's current item, the item is
					// searched in the new playlist by item and then by URI; -1 leaves the index
					// unchanged.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(oldItem.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// With no playlist in the service, the new one is handed over without copying the
			// player state.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0; // reset retries
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the
	 * cached files and the playback state of the AudioService.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
		Audio60208 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist playlist = owner.playlist;
			boolean dirty = false;

			if (playlist != null && owner.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isCacheAllowed();
				boolean connected = NetworkState.isAvailable();
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem item = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int max = owner.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem != null) {
							String trackFilename = trackItem.uri;
							boolean isMatchingItem = trackItem.isSameTrack(item);
							if (owner.audioCacheService.hasEntry(trackFilename)) {
								CacheItem c = owner.audioCacheService.getItem(trackFilename);
								if (c.retain) {
									if (!(storageAvailable && owner.cachedFileExists(c.fileName))) {
										owner.audioCacheService.setRetain(trackFilename, false);
										dirty = true;
									}
								} else if (c.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && owner.cachedFileExists(c.fileName)) {
										owner.audioCacheService.setRetain(trackFilename, true);
									} else {
										owner.audioCacheService.setStatus(trackFilename, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								// status comes from the entry read before the updates above.
								CacheItem.CacheState status = c.state;
								if (connected && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										owner.audioCacheService.download(trackItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING ||
										status == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isMatchingItem)) {
									owner.audioCacheService.setStatus(trackFilename, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}
							// Mark the track the service is on as playing, streaming or paused.
							if (isCurrentPlaylist && isMatchingItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(trackFilename, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(trackFilename, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setStatus(trackFilename, CacheItem.CacheState.PAUSED);
								}
								dirty = true;
							}
						}
					}
				} else {
					// Without the service only the retain and DOWNLOADED reconciliation runs.
					int max = owner.playlist.size();
					for (int i = 0; i < max && !isCancelled(); i++) {
						AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem != null) {
							String trackFilename = trackItem.uri;
							if (owner.audioCacheService.hasEntry(trackFilename)) {
								CacheItem c = owner.audioCacheService.getItem(trackFilename);
								if (c.retain) {
									if (storageAvailable && owner.cachedFileExists(c.fileName)) {
										continue;
									}
									owner.audioCacheService.setRetain(trackFilename, false);
								} else {
									if (c.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && owner.cachedFileExists(c.fileName)) {
										owner.audioCacheService.setRetain(trackFilename, true);
									} else {
										owner.audioCacheService.setStatus(trackFilename, CacheItem.CacheState.NONE);
									}
								}
								dirty = true;
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return dirty;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean dirty = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && dirty && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives a broadcast from AudioService and processes the Intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isPlaylistPlaying())
				return;
			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(playerState);
				switch (state) {
					case Preparing:
						if (audioService != null)
							setNowPlayingTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideTitleBlink();
						// Set the seek to zero.
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();
						// A stop blanks a real title but keeps the no-track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
							setNowPlayingTitle("");
						break;
					case Playing:
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					default:
						break;
				}
				// Every state change redraws the list so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playbackMessage = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track title; a stopped service with a real title shows a
				// blank one instead.
				if (playbackMessage == null || playbackMessage.length() == 0) {
					playbackMessage = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					playbackMessage = "";
				}
				setNowPlayingTitle(playbackMessage);
			} else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setNowPlayingTitle(errorMessage);
				}
			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Receives a broadcast from the Audio60208_PlaylistManager and processes the Intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service plays no playlist or this one, it gets the loaded playlist.
				boolean rebootPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist holderPlaylist = Audio60208_PlaylistManager.getCurrentPlaylist();
				if (holderPlaylist != null) {
					playlist = holderPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again through the manager.
					savePlaylist();
					if (rebootPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0; // reset retries
					}
					refreshPlaybackControls();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}

			} else if ("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or expired stored playlist is rebuilt by expanding.
				expandPlaylist();
			} else if ("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a loaded playlist, except there is no save here and the busy
				// indicator is hidden even when no playlist came back.
				boolean rebootPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist holderPlaylist = Audio60208_PlaylistManager.getCurrentPlaylist();
				if (holderPlaylist != null) {
					playlist = holderPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (rebootPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0; // reset retries
					}
				}
				// Remove the "busy" indicator from the action bar.

				hideRefreshAction();
			} else if ("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("syvito.somaligabay.Audio60208.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// The STATUS extra must name a PlaylistStatus constant; only an expanding
					// error needs the busy indicator hidden.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}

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

}
