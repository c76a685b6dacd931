/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and binds to AudioService so the control strip, seek bar and track
 * title follow the player. Playlists that need expanding are loaded, expanded and saved by
 * Audio59108_PlaylistManager through service intents. The manager's results come back as local
 * broadcasts to PlaylistManagerReceiver, which swaps in the new list and hands it to the bound
 * service, while player changes reach AudioServiceReceiver only when the service plays this
 * screen's list. The binding and all receivers are set up in onStart and torn down in onStop, so
 * every path that touches audioService has to allow for it being null.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own click, item-click and context-menu listener, so the control buttons and
 * PlaylistAdapter call straight back into it.
 */
public class Audio59108 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Only onActivityResult checks this code. It uses it to resume a ringtone request when the
	 * user comes back from the system write-settings screen.
	 */
	private static final int SETTINGS_REQUEST_CODE = 50;
	private static boolean firstLaunch = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner should run but the menu item does not exist yet.
	 * onCreateOptionsMenu starts the spinner once refreshItem is found, and the flag survives
	 * recreation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh
	 * item or removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Whether the track resources must be expanded by the playlist manager. It gates saving in
	 * onStop and reloading in onRestart, and it is restored from the saved state.
	 */
	private boolean playlistExpandable;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not set yet. onCreate replaces it with AppInfo.getAppId, and the value is later
	 * passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int themeColor = -1; // undefined

	/**
	 * True while the track info dialog is open. It is saved with the instance state, and on
	 * restore it makes onCreate request the playlist file with a maximum age of 0 instead of 24
	 * hours.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info dialog 3 is fetching. Every completion, error and cancel path sets it back
	 * to null. It is saved as a parcelable so that an unfinished fetch counts as pending track
	 * info after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running background info fetch. It is kept so that the progress dialog's cancel listener
	 * and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * isNewHtml compares stream URIs against this value. It is saved and restored with the
	 * instance state; volatile makes writes from another thread visible to the UI thread.
	 */
	volatile String lastHtml;
	private View trackInfoView;

	/**
	 * When true, the next refreshList or service connection starts track 0. onCreate always resets
	 * it to false.
	 */
	private boolean autoPlayPending;
	private boolean cacheBound;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * bindingPending stays true from bindService until onStop, so a second onStart does not bind
	 * again while a connection is in flight. serviceBound becomes true only in onServiceConnected.
	 */
	private boolean bindingPending = false;

	private MetadataLoader infoTaskHolder;
	private int swatchColor;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareOptionEnabled = false;
	private int orientation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none. refreshList or
	 * onServiceConnected consumes it once and then sets it back to -1, so playback is not started
	 * a second time.
	 */
	private int autoPlayTrack = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so every instance of this activity shares one ParentChecker.
	 */
	private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return sharedState.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio59108_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the player controls, wires each button to onClick, and restores track info and menu
	 * flags from savedInstanceState. It then takes one of three playlist paths: ask the manager
	 * for the saved file, build a fixed list from resources at once, or, if the manager is already
	 * busy, wait for the broadcast that is coming.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio59108_activity_title);
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
			playerControls.setInflatedId(-1);
			View controlsView = playerControls.inflate();
			if (controlsView == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because setPlayButtonsVisible toggles
		// them often. The null checks let layouts that lack a control still work.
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
		ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			shuffleModeButton.setOnClickListener(this);
		}
		ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null) {
			repeatModeButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAppId(this);
		}

		boolean trackInfoPending;
		// A restored state takes priority over the launch intent. Intent extras are read only when
		// savedInstanceState is null, so autoplay is not repeated after a rotation.
		if (savedInstanceState != null) {
			// Restore track info
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// An unfinished info fetch also counts as pending track info, and this changes the
			// playlist age limit chosen below.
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

			// statusText is restored before setTrackTitle, so the title view shows the last status
			// straight away.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		Intent startIntent = getIntent();
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading or expanding, no new request is sent, and the
		// broadcast that is coming supplies the playlist.
		if (!Audio59108_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio59108_track_types, R.array.Audio59108_track_files);
			// For an expandable list the refresh action is kept and the saved file is requested. A
			// normal start accepts a file 86400000 ms old, but while the track info dialog is
			// showing or being fetched the age limit is 0.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist is accepted if it is less than 24 hours old
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable list is built at once from the four resource arrays, with the
				// stored shuffle and repeat modes, so the list can be shown without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio59108/playlist_19";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio59108_track_files,
						R.array.Audio59108_track_titles, R.array.Audio59108_track_descriptions,
						R.array.Audio59108_track_types);
				tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The class name serves as the playlist id. expandPlaylist uses the same id, and
				// the context-menu play intent sends playlist.id.
				tracks.id = getClass().getName();
				this.playlist = tracks.build();
				refreshList();
			}
		}
		else {
			// Expandability is recomputed only on a fresh start. After recreation, the restored
			// flags are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio59108_track_types,
						R.array.Audio59108_track_files);
			}
			// If the activity was recreated while Playlist Manager is busy,
			// start the progress indicator on the refresh action
			if (Audio59108_PlaylistManager.isExpanding(this)) {
				enableRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			orientation = display.getRotation();
		}
		// Passing -1 makes applyColors read the primary colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Takes the primary colour from the argument, or from the toolbar theme when the argument is
	 * -1, and derives the secondary colour from it. Play, pause, prev, next and the time and title
	 * texts get the primary colour; the shuffle and repeat indicators get the secondary one, which
	 * the icon updaters swap for the primary colour to mark an active mode. If the argument is -1
	 * and no toolbar theme is set, primaryColor keeps its previous value.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else {
			primaryColor = color;
		}
		// With no toolbar theme, the secondary colour stays equal to the primary colour.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged. The primary colour is always
	 * reapplied, and -1 there again means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}
		applyColors(primaryColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to AudioService and registers the three local receivers. Each step is guarded, so a
	 * repeated onStart without onStop does not bind or register twice. updateSeekBar runs last, so
	 * the controls show what is known even before the connection callback arrives.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the service
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			// The START action and player type 0 travel with the bind intent. BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app's process reach them. onStop unregisters each one and nulls its field, so the
		// next onStart registers a fresh receiver.
		if (audioServiceReceiver == null) {
			IntentFilter restartIntentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			restartIntentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			restartIntentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			restartIntentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			restartIntentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
			restartIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, restartIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneReceiverFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			ringtoneReceiverFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneReceiverFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFileReceiverFilter = new IntentFilter("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFileReceiverFilter.addAction("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFileReceiverFilter.addAction("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFileReceiverFilter.addAction("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFileReceiverFilter.addAction("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.ERROR");
			playlistFileReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFileReceiverFilter);
			}
		}
		updateSeekBar();
	}

	/**
	 * When the activity comes back from the stopped state, an expandable playlist is refreshed
	 * according to the status the manager recorded. EXPANDED starts a new expansion, SAVED reloads
	 * the file with a 24 hour limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio59108_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// 1000 * 60 * 60 * 24 = 86400000 ms, the same limit onCreate uses. The product
				// fits in an int before it is widened to long.
				long maxPlaylistAge = 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylistFile(maxPlaylistAge);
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
	 * The list scroll position is saved on every pause so that restoreListPosition can return to
	 * it. configChanging is cleared here after onRetainCustomNonConfigurationInstance may have set
	 * it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Undoes onStart in this order: save the playlist if the manager is idle, cancel any cache
	 * sync, unbind the service, unregister the receivers, drop the cached views, and stop the
	 * blink and the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// Saving is skipped while the manager is saving or expanding. An expansion started by
			// expandPlaylist asks for SAVE_AFTER_EXPANDING itself.
			if (!Audio59108_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// bindingPending is cleared as well, so the next onStart can bind again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingPending = false;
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
		// seekBar and titleView are cleared so they are looked up again after a restart. A null
		// titleView also lets updateSeekBar rewrite the track title.
		titleView = null;
		seekBar = null;
		stopBlink();
		disableRefresh();
	}

	/**
	 * Cancels a running info fetch and drops the references the activity holds before the base
	 * class destroys it.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Set while the activity is being recreated for a configuration change. onPause clears it
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate reads back: the track info texts, the dialog state, the menu flags
	 * and the status text. The scroll offset is taken from the dialog's scroll view and saved only
	 * while track info is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts the manager's EXPAND action with the four resource array ids and the file name, and
	 * asks it to save the result. Only ids and strings travel in the intent, so the playlist
	 * template is passed first through the static setCurrentPlaylist. The spinner starts now, and
	 * PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("syvito.somaligabay.Audio59108.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio59108_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio59108/playlist_19";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio59108_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59108_track_files);
		expandIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59108_track_titles);
		expandIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59108_track_descriptions);
		expandIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59108_track_types);
		expandIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59108_playlist.json");
		expandIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		enableRefresh();
		// The BroadcastReceiver will get the expanded playlist.
	}
	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then restores
	 * the saved scroll position. Pending autoplay is settled only when a playlist and the service
	 * are both present. Playback starts only if the service is stopped or paused on a different
	 * list, so a track already on this list is not interrupted.
	 */
	@SuppressWarnings("RedundantCast")
	private void refreshList() {
		// Returns early if the list view has not been looked up yet.
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			// The activity is passed in as both the item click listener and the context menu
			// listener.
			PlaylistAdapter playAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59108);
			recyclerView.setAdapter(playAdapter);
		}
		else {
			PlaylistAdapter playAdapter = (PlaylistAdapter)adapter;
			if (playAdapter != null) {
				playAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// If autoplay was specified, start playback when the service is idle or paused on another list.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as: stopped, or else paused on another
				// list. Example: with the service paused on this same list and autoPlayTrack 2,
				// nothing starts, yet autoPlayTrack is still reset to -1.
				if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
					startTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no track requested and nothing pending, the method returns before
				// autoPlayPending is reset.
				if (!autoPlayPending) {
					return;
				}
				boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
					startTrack(0);
				}
			}
			// Reached only when a playlist and the service both exist. A request made before the
			// connection therefore waits for onServiceConnected.
			autoPlayPending = false;
		}
	}

	/**
	 * Negative positions are ignored. A valid tap plays that track and logs a Play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		startTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio59108");
	}

	/**
	 * Plays the specified track, starting the AudioService if necessary.
	 */
	private void startTrack(int position) {
		// The current index is set first, so the playlist records the choice even when no service
		// is connected to receive it.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter. Without an adapter, or without an item at that
		// position, no intent is sent.
		AudioItem newItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;
		if (newItem != null && audioService != null) {
			// The service gets this playlist and is told to start at 0 without auto-resume, so the
			// chosen track begins from its start.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
			startService(startIntent);
			// titleView is reset so that the next updateSeekBar rewrites the title for the new
			// track.
			titleView = null;
			// If the connection has been lost, the play intent is reused to bind again.
			// updateSeekBar then waits for onServiceConnected.
			if (!serviceBound) {
				bindingPending = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Keys in the shared "syvito.somaligabay.AudioActivity" preferences. The values are enum
	 * names, read back with valueOf.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	private android.content.SharedPreferences getPrefs() {
		return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, this playlist, the indicator icon and the preferences, then
	 * shows the optional toast. commit writes synchronously, so loadRepeatMode sees the new value
	 * straight away.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist, shuffling each when the mode
	 * is SHUFFLE. The service list is shuffled only if there is no local playlist or hasSameOrder
	 * reports that the two orders differ. Switching back to SEQUENTIAL only changes the mode field
	 * here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist serviceList;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		else {
			serviceList = null;
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// With no local playlist, the service list is always shuffled.
				if ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The stored preference wins. The playlist, service and OFF fallbacks apply only when
	 * loadRepeatMode returns null, which happens only if getPrefs returns null, because a missing
	 * key already yields OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode. A missing key yields SEQUENTIAL from loadShuffleMode, so the
	 * fallbacks apply only without preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	 * name.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode mode = null;
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String prefValue = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(prefValue);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode mode = null;
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String prefValue = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(prefValue);
		}
		return mode;
	}

	/**
	 * Uses the activity's own getPreferences file rather than getPrefs, so the index is stored per
	 * activity class. It defaults to row 0.
	 */
	private void restoreListPosition() {
		android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row. The layout manager returns -1 when no row is fully
	 * visible, and that is stored as 0. The player state and current index are written with it
	 * when a playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			android.content.SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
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
	 * The share item is pinned to the toolbar with an icon when shareOptionEnabled is set, and
	 * removed otherwise. The refresh item is kept only for expandable playlists, and its reference
	 * is stored so enableRefresh can spin it. A spin requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareOptionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				enableRefresh();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Checks the submenu entries that match the current modes each time the menu opens. Any
	 * shuffle mode other than SEQUENTIAL checks the "on" entry. Repeat defaults to the "off" entry
	 * unless the mode is ONE_TRACK or ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = subMenu.findItem(shuffleItemId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true directly. doSuper stays true for the shuffle items, and for
	 * the repeat items when there is no playlist, so those also reach the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean doSuper = true;
		switch (item.getItemId()) {
			// Always answers with the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				doSuper = false;
				break;
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio59108");
				doSuper = false;
				break;
			}
			// Share text prefers the service's now-playing text plus a shareable URI. Next it
			// falls back to describing the playlist's current item, and last to a generic line
			// with the app name. Example: now playing "Song" with shareable uri U gives
			// listening_to("Song"), a space, then U.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not put in the share text.
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// describeItem already wraps its text in listening_to, so this branch yields
					// formatted text.
					shareText = describeItem(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				doSuper = false;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				doSuper = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes need a playlist. Without one, doSuper stays true.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					doSuper = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					doSuper = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					doSuper = false;
				}
				break;
		}
		return doSuper ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * True only when the service is known and its playlist isSamePlaylist this one. Most
	 * service-driven UI updates depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null) &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the per-track menu. Each item's group id encodes the action and its item id carries
	 * the track position, which onContextItemSelected reads back. The groups are 6 for track info,
	 * 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4 for share.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				// A position with no item gets the generic title and no track info entry, but the
				// remaining entries are still added.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isPhoneDevice. Notification and alarm entries depend
			// only on their flags.
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the group id as the action and the item id as the track index. Known groups return
	 * true; unknown groups, or an item id of -1, go to the base class.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onContextItemSelected(MenuItem item) {
		boolean proceed;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int menuId = item.getGroupId();
			switch (menuId) {
				case 6: { // show track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							pendingItem = audioItem;
							// Opens dialog 3. onPrepareDialog then starts the fetch for
							// pendingItem.
							showDialog(3);
						}
					}
					break;
				}
				case 1: // set ringtone
					if (ringtoneEnabled) {
						// Ringtone actions pass two gates: the write-settings permission first,
						// through requestSettingsPermission and the system settings screen, then
						// the storage permission in requestRingtonePermission. The menu group (1,
						// 2 or 3) doubles as the permission request code.
						if (canWriteSettings()) {
							requestRingtonePermission(1, trackIndex);
						}
						else {
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;
				case 2: // set notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(2, trackIndex);
						}
						else {
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;
				case 3: // set alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtonePermission(3, trackIndex);
						}
						else {
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;
				// Share needs shareEnabled and a playlist item. Failures show a toast, and the
				// send intent is started only if it was built.
				case 4: { // share
					if (!shareEnabled) {
						break;
					}
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent); // system will prompt with activity list
					}
					break;
				}
				// Handles only downloadable, non-live tracks. A PendingIntent wrapping the PLAY
				// intent is given to the cache, so the cache triggers playback when it uses it.
				// The play intent also carries a PendingIntent that reloads the playlist file
				// through the manager, plus the manager prefix, playlist id and title.
				case 11: { // play
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null
								&& audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own code from RequestCodes.next, because
							// extras alone do not make two PendingIntents distinct.
							int requestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							String trackTitle = audioItem.title;
							Intent startIntent = new Intent("syvito.somaligabay.audio.action.PLAY",
									null, this, AudioService.class);
							startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
							startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								startIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
							}
							startIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
									Audio59108_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								startIntent.putExtra("syvito.somaligabay.extra.TITLE", trackTitle);
							}
							Intent mgrIntent = Audio59108_PlaylistManager.createLoadIntent(this,
									"Audio59108_playlist.json");
							PendingIntent loadIntent = PendingIntent.getService(this, RequestCodes.next(),
									mgrIntent, 0);
							startIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", loadIntent);
							PendingIntent listIntent = PendingIntent.getService(this, requestCode,
									startIntent, 0);
							if (listIntent != null) {
								String cacheID = audioItem.uri;
								// When the cache service is bound, the download is requested
								// directly. Otherwise the same request goes out as a DOWNLOAD
								// intent with AUTOPLAY true and the PendingIntent as the autoplay
								// intent.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(cacheID, false, true,
											listIntent);
								}
								else {
									Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", cacheID);
									cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
									cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", listIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio59108");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues a download without autoplay. Live streams and non-downloadable items are
				// ignored.
				case 12: { // queue
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (!audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri);
								}
								else {
									Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}

							}
						}
					}
					break;
				}
				case 13: { // cancel write to cache
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				// Resets saved progress to 0. If the row is the service's current track in this
				// list, playback also seeks to 0. Otherwise only the cache progress changes, and
				// only when the cache service is bound. The list is redrawn only when something
				// changed.
				case 18: { // reset
					boolean update = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							update = true;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(trackIndex),
										0);
							}
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
							update = true;
						}
						if (update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Pause and stop act only when the chosen row is the service's current track in
				// this same playlist, and they clear the start position and auto-resume first.
				case 16: { // pause
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(startIntent);
						}
					}
					break;
				}
				case 17: { // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							Intent startIntent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(startIntent);
						}
					}
					break;
				}
				// Deletes the cached file for the row, directly through the bound cache service or
				// else through a DELETE intent.
				case 19: { // delete
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen row, the same as a tap.
				case 14:
				case 15: { // play the selected track
					startTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio59108");
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			proceed = true; // list item was processed
		}
		else {
			proceed = super.onContextItemSelected(item);
		}
		return proceed;
	}

	/**
	 * The ringtone action and track waiting across the asynchronous permission and settings flows;
	 * -1 means none. Grant, denial, cancel and completion each reset both fields to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Runs the ringtone action at once if storage write permission is already held. Otherwise it
	 * asks for the permission, showing the rationale dialog first when the system says to. The
	 * request code is the action number, which onRequestPermissionsResult maps to a ringtone type:
	 * 1 to 1, 2 to 2, and 3 to 4.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int choice) {
						switch (choice) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, so onRequestPermissionsResult can map it
								// back to the ringtone type.
								ActivityCompat.requestPermissions(Audio59108.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, dialogClickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else {
			// Permission already granted
			switch (ringtoneType) {
				// Example: the alarm action arrives as 3 and is passed on as type 4, which
				// getRingtoneTypeName maps to the alarm sound name.
				case 1:
					setRingtone(trackIndex, 1);
					break;
				case 2:
					setRingtone(trackIndex, 2);
					break;
				case 3:
					setRingtone(trackIndex, 4);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener that switches on the button id. Back or an outside tap goes
	 * to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener dialogClickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, dialogClickListener)
				.setNegativeButton(android.R.string.no, dialogClickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Only the first result is checked, because a single permission is requested. The pending
	 * fields are reset for every request code, including codes passed on to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the pending action, then asks the user to open the write-settings screen for this
	 * package. onActivityResult resumes the ringtone flow if the permission was granted.
	 */
	private void requestSettingsPermission(int ringtoneType, int trackIndex) {
		permissionRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			@SuppressWarnings("InlinedApi")
			public final void onClick(DialogInterface dialog, int choice) {
				switch (choice) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						startActivityForResult(intent, SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, dialogClickListener, cancelListener);
	}

	/*
 	* Checks the Android API level to determine if the version is new enough
 	* to require permission to write settings.
 	*/
	private boolean canWriteSettings() {
		boolean retVal;
		// Before API 23 (M) there is no runtime grant for this setting, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			retVal = Settings.System.canWrite(this);
		}
		else {
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Called from background-task callbacks. The fields are cleared at once, and the dialog work
	 * is posted to the UI-thread handler. Dialog 3 is removed before dialog 2 opens, and the
	 * scroll position goes back to the top for the new track.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3); // "Getting Track Info"
					fillTrackInfo(Audio59108.this, item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null string that differs from lastHtml. onPrepareDialog uses it to decide
	 * whether a live stream needs a new metadata fetch.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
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
	/**
	 * Reacts to the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist with the stored modes, sync it to the service and redraw. LOADED also saves the
	 * list back and restarts the blink when the player is paused on it, and EXPANDED stops the
	 * refresh spinner. NOT_LOADED falls back to a full expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean serviceChanged;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist updatedList;
			String action = intent.getAction();
			if ("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service gets the loaded list only if it holds no playlist, or one that
				// isSamePlaylist the current one. A service playing a different list keeps it. A null
				// service also forces false, so setPlaylist below is never called on null.
				serviceChanged = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceChanged = false;
				}
				// The modes are read before the swap, so the stored choices are applied to the
				// incoming list.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				updatedList = Audio59108_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					playlist = updatedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlist already points at the new list here, so syncPlaylist's isEqualTo
					// check compares the service list with the new list.
					syncPlaylist(Audio59108.this, playlist);
					refreshList();
					refreshModeIcons();
					savePlaylist();
					// serviceChanged was decided before the swap, against the old playlist. This
					// second setPlaylist also resets startPosition to 0.
					if (serviceChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null) {
						if (isPlayingThisPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlink();
						}
					}
				}
			}
			else if ("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the file could not be loaded, the list is rebuilt by expansion, and its
				// result comes back to this receiver as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				serviceChanged = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					serviceChanged = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				updatedList = Audio59108_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					playlist = updatedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Audio59108.this, playlist);
					refreshList();
					refreshModeIcons();
					if (serviceChanged) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				disableRefresh();
			}
			else if ("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to be done
			}
			else if ("syvito.somaligabay.Audio59108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errStatus = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
				if (errStatus != null) {
					// valueOf throws if the status text is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(errStatus);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							disableRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again and syncs the control strip with the service. When the service
	 * plays this list, the bar is enabled with the duration as its maximum and the times are
	 * filled in, with a position or duration of -1 shown as 0:00; if playing, progressRunnable is
	 * scheduled 1000 ms out. Otherwise the strip resets to the no-track state and the list is
	 * redrawn.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is rewritten only when no title view is cached, nothing has been
					// shown yet, or the placeholder is showing, so any other status text stays.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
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
					if (audioService.isPlaying()) {
						// progressRunnable then reschedules itself for as long as the service
						// reports playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on every call. A drag seeks only while the service
				// still plays this list, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing
					}
				});
				setPlayButtonsVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file if it is younger than the given age in
	 * milliseconds. The answer arrives as a broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long preferredDelay) {
		Intent loadIntent = new Intent("syvito.somaligabay.Audio59108.PlaylistManager.action.LOAD", null, this,
				Audio59108_PlaylistManager.class);
		loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59108_playlist.json");
		loadIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", preferredDelay);
		startService(loadIntent);
	}

	/**
	 * The list goes to the manager through the static setCurrentPlaylist, set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("syvito.somaligabay.Audio59108.PlaylistManager.action.SAVE", null, this,
				Audio59108_PlaylistManager.class);
		saveIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59108_playlist.json");
		Audio59108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Shows pause while playing this playlist and play otherwise, so exactly one of the two is
	 * visible. Passing true is not enough: the service must also be on this list.
	 */
	private void setPlayButtonsVisible(boolean active) {
		boolean playing = active && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sequential mode sets the shuffle drawable with the secondary tint. Shuffle mode keeps the
	 * current drawable and switches it to the primary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the primary colour. In ALL_TRACKS the second
	 * setColorFilter replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Builds the two managed dialogs. Dialog 2 shows track info from an inflated layout kept in
	 * trackInfoView, and dialog 3 is an indeterminate progress dialog. Closing dialog 2 either way
	 * clears showingTrackInfo, so a recreation does not reopen it. Cancelling dialog 3 stops the
	 * fetch and removes the dialog, so the next showDialog(3) builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: { // Track Info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: { // Getting Track Info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel the track retrieval and unwind the progress dialog
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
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

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills in the fields. For dialog 3
	 * it starts the fetch that fits the item: stream metadata for live streams, tag reading from
	 * the asset file for assets, or a remote fetch for any other URI.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				// Each optional section follows the same pattern: with a non-empty value the
				// heading, line and text are shown, otherwise all three are GONE.
				View headerLine;
				View headerHeading = trackInfoView.findViewById(R.id.artist_heading);
				headerLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerHeading = trackInfoView.findViewById(R.id.album_heading);
				headerLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerHeading = trackInfoView.findViewById(R.id.year_heading);
				headerLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerHeading = trackInfoView.findViewById(R.id.description_heading);
				headerLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.VISIBLE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the old scroll position once the layout pass is done.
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
				}
				else {
					if (headerHeading != null) {
						headerHeading.setVisibility(View.GONE);
					}
					if (headerLine != null) {
						headerLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) { // Getting track info
			final AudioItem item = pendingItem; // concurrency - in case an AsyncTask clears this
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream is fetched only when its URI differs from lastHtml. Otherwise
					// empty metadata is shown straight away.
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						// Both callbacks only clear state and post dialog changes through
						// uiHandler or showTrackInfo.
						StreamInfoTask.ResultCallback infoListener = new StreamInfoTask.ResultCallback() {
							@Override
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
							@Override
							public void onError(String message, int code) {
								infoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3); // "Getting Track Info"
										}
									});
								}
							}
						};
						StreamInfoTask streamTask = new StreamInfoTask(infoListener);
						infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingItem = item;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A non-null result is passed to Audio59108_TrackInfoListener. A null
							// result only clears the fetch state and closes the progress dialog.
							if (info != null) {
								new Audio59108_TrackInfoListener(Audio59108.this, item).onTrackInfo(info);
								return;
							}
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3); // "Getting Track Info"
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask id3Task = new AssetInfoTask(infoListener);
						infoTask = id3Task;
						try {
							String trackName = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							// Example: folder F and uri a.mp3 open F/a.mp3. An empty or null
							// folder opens a.mp3 at the asset root.
							String path = folderName != null && !"".equals(folderName)
									? folderName + "/" + trackName : trackName;
							AssetManager assets = getAssets();
							// openFd throws IOException if the asset is missing or stored
							// compressed. The catch below then closes the progress dialog.
							AssetFileDescriptor afd = assets.openFd(path);
							id3Task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3); // "Getting Track Info"
									}
								});
							}
						}
					}
					else {
						RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
						infoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed on the next pass of the message loop.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3); // "Getting Track Info"
						}
					});
				}
			}
		}
	}

	/**
	 * After the write-settings screen: if the grant is now present and an action is still pending,
	 * the flow continues with the storage permission step. Otherwise the pending action is
	 * dropped.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * PHONE_TYPE_NONE means there is no voice radio, so such devices count as non-phones. With no
	 * TelephonyManager, the device is assumed to be a phone.
	 */
	private boolean isPhoneDevice() {
		boolean isPhone = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephony != null) {
			int phoneType = telephony.getPhoneType();
			isPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhone;
	}

	/**
	 * Checks in order for mounted external storage, a valid index, a non-live track and, for
	 * ringtone type 1, a phone device. Only then does it start SetRingtoneService with the item,
	 * folder and type. Each failed check shows its own toast.
	 */
	private void setRingtone(int trackIndex, int type) {
		// Confirm availability of SD card
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (trackItem != null) {
				if (!trackItem.type.isLiveStream()) {
					// Notification and alarm sounds are allowed on any device; only the ringtone
					// needs a phone.
					if (isPhoneDevice() || (type != 1)) { // RingtoneManager.TYPE_RINGTONE
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", trackItem);
						ringtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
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

	/**
	 * Unknown types throw, so callers must pass 1, 2 or 4.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case 1: // RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case 2: // RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case 4: // RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the sharing line: the title, then album, artist and year in parentheses joined by
	 * commas, then the shareable URI. Example: title T, artist A and year Y with no album give "T
	 * (A, Y)". Without a title only the URI is used, and an empty item still yields the
	 * listening_to text with an empty argument.
	 */
	private String describeItem(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// The album, artist or year is formatted into the Title value when available
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += audioItem.album;
						if (hasArtist) {
							title += ", " + audioItem.artist;
						}
						if (hasYear) {
							title += ", " + audioItem.year;
						}
					}
					else if (hasArtist) {
						title += audioItem.artist;
						if (hasYear) {
							title += ", " + audioItem.year;
						}
					}
					else if (hasYear) {
						title += audioItem.year;
					}
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Dispatches the control buttons by view id. Play hands this playlist to the service and plays
	 * its current index, or 0 without a playlist. Pause and stop send the matching service action.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				startService(startIntent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio59108");
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(stopIntent); // pause, not finish
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// Prev and next go through the service only while it plays this list. Otherwise they
			// just move the playlist's current index and redraw the list.
			if (isPlayingThisPlaylist()) {
				Intent rewindIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(rewindIntent);
			}
			else {
				if (playlist != null) {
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
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(skipIntent);
			}
			else {
				if (playlist != null) {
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
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, each step with
			// its own toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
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

	/**
	 * Expanding the refresh item's action view shows the spinner. If the menu is not built yet,
	 * the request is held in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void enableRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
			return;
		}
		startProgressWhenReady = true;
	}

	private void disableRefresh() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Reuses one Toast, so repeated mode changes replace the shown text instead of queuing several
	 * toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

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

	/**
	 * statusText is updated even when there is no title view, so the text still reaches the saved
	 * state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * The time view is forced visible, because the blinker may have stopped in its hidden phase.
	 */
	private void stopBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	private void refreshModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Keeps the controls in step with the service. Every broadcast is dropped unless the service
	 * plays this playlist, so playback of another list does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Ignore broadcasts unless this playlist is the one being played
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonsVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// A stopped or finished track clears the title, unless the placeholder is
					// already showing.
					case Stopped: // stopped or finished
						resetSeekBar();
						setPlayButtonsVisible(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar(); // start progress with current duration and position
						setPlayButtonsVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayButtonsVisible(false);
						startBlink();
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Otherwise a stopped service blanks
				// the title, unless statusText is null or already the placeholder, in which case
				// the new text is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to be done
			}
			else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Receiver for messages from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Brings the cache states of the playlist items in line with the cached files
	 * and the player state; refreshes the list when something changed.
	 */
	final class SyncCacheTask extends AsyncTask {
		Audio59108 activity;

		/**
		 * Walks every playlist item that has a cache entry, stops early if cancelled, and returns
		 * whether any entry changed. With the service known, it also marks PLAYING or STREAMING
		 * entries that are not the playing item as STOPPED, and writes the live state onto the
		 * item the service is on. Without the service, only the retained and downloaded checks
		 * run.
		 */
		@Override
		protected final Object doInBackground(Object[] objArray) {
			boolean result;
			// Confirm service dependency first
			Playlist playlistObj = activity.playlist;
			// With no playlist or no cache service there is nothing to check, and false is
			// returned.
			if (!(playlistObj != null && activity.audioCacheService != null)) {
				if (activity.playlist != null) {
					AudioCacheService cacheObj = activity.audioCacheService;
				}
				result = false;
			}
			else {
				// Cached files are checked only when NetworkState.isCacheAllowed() is true; otherwise
				// every cached entry counts as missing. QUEUED entries are requeued only when
				// NetworkState.isAvailable() is true.
				boolean validCache = NetworkState.isCacheAllowed();
				boolean autoRemove = NetworkState.isAvailable();
				result = false; // none modified unless otherwise determined
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// samePlaylist also guards the state checks below, so while the service plays
					// another list no row is treated as playing.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							boolean isItemPlaying = audioItem.isSameTrack(playingItem);
							if (activity.audioCacheService.hasEntry(cacheKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								// A retained entry whose file is gone loses its retain flag. A
								// DOWNLOADED entry becomes retained if its file exists, or goes
								// back to NONE if it does not. No file counts as present unless
								// NetworkState.isCacheAllowed is true.
								if (cacheItem.retain) {
									boolean cacheFound;
									if (validCache && isFileCached(activity, cacheItem.fileName)) {
										cacheFound = true;
									}
									else {
										cacheFound = false;
									}
									if (!cacheFound) {
										activity.audioCacheService.setRetain(cacheKey, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFound;
									if (validCache && isFileCached(activity, cacheItem.fileName)) {
										cacheFound = true;
									}
									else {
										cacheFound = false;
									}
									if (cacheFound) {
										activity.audioCacheService.setRetain(cacheKey, true);
									}
									else {
										activity.audioCacheService.setStatus(cacheKey,
												CacheItem.CacheState.NONE);
									}
									result = true;
								}
								// Check other states
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries are requeued only for downloadable, non-live
								// items, and only when the network is available.
								if (autoRemove && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									if (samePlaylist && isItemPlaying) {
										// This is the one playing now
									}
									else {
										activity.audioCacheService.setStatus(cacheKey,
												CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// Check current state
							if (samePlaylist && isItemPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(cacheKey,
												CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(cacheKey,
												CacheItem.CacheState.PLAYING);
									}
									result = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(cacheKey,
											CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else {
					int playlistSize = activity.playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String cacheKey = audioItem.uri;
							if (activity.audioCacheService.hasEntry(cacheKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);
								// The same retained and downloaded checks as above. Any other
								// state is skipped with continue, so result changes only for the
								// entries that were updated.
								if (cacheItem.retain) {
									boolean cacheFound;
									if (validCache && isFileCached(activity, cacheItem.fileName)) {
										cacheFound = true;
									}
									else {
										cacheFound = false;
									}
									if (cacheFound) {
										continue;
									}
									activity.audioCacheService.setRetain(cacheKey, false);
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheFound;
									if (validCache && isFileCached(activity, cacheItem.fileName)) {
										cacheFound = true;
									}
									else {
										cacheFound = false;
									}
									if (cacheFound) {
										activity.audioCacheService.setRetain(cacheKey, true);
									}
									else {
										activity.audioCacheService.setStatus(cacheKey,
												CacheItem.CacheState.NONE);
									}
								}
								else {
									continue;
								}
								result = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(result);
		}
		/**
		 * Runs on the UI thread and refreshes the list if any item changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsUpdated = (Boolean) result;
			if (isCancelled()) {
				return;
			}
			if (itemsUpdated.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
			// No clean up is necessary
		}
	}
	/**
	 * Gets a reference to the service object and brings the list and the
	 * player controls in line with the service state.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is read from the binder and null-checked before use.
			// updateSeekBar runs first so the strip reflects the new connection.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already has a non-empty list that isSamePlaylist this one, the activity
				// adopts the service's instance so both share one object and its current index. A
				// null or empty service list gets the activity's list instead. A different
				// non-empty list is left playing, and the activity keeps its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Use the service playlist for the adapter
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Copy adapter list to service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// Pending autoplay is settled here as well. Unlike refreshList, this path starts
				// the track whatever state the service is in.
				if (autoPlayTrack >= 0) {
					startTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					startTrack(0);
					autoPlayPending = false;
				}
			}
			refreshModeIcons();
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * These views are looked up lazily by the setters and updateSeekBar. onStop clears seekBar and
	 * titleView.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private String statusText;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/** Blinks the current time while playback is paused. */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips blinkOn, alternating the current time between visible and
				// invisible.
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/** Updates the seek bar and the elapsed time once a second while playing. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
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
					// Reschedules itself every 1000 ms only while the service reports playing, so
					// the chain ends once playback stops or pauses.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	private boolean configChanging;
	private boolean blinkOn;

	/**
	 * Fills the dialog fields for a live stream. With real metadata, the song title goes below the
	 * item title after a blank line, and a five-line stats block goes into trackInfoShoutcast.
	 * With empty metadata only the item title is used. Artist, album and year are always cleared,
	 * so those sections are hidden, and the description comes from the item.
	 */
	private static void fillTrackInfo(Audio59108 activity, AudioItem audioItem,
	                                  ShoutcastInfo shoutcastInfo) {
		// ShoutcastInfo.empty() is compared by reference.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String newline = System.getProperty("line.separator");
			if (shoutcastInfo.getSongTitle().length() > 0) {
				activity.trackInfoTitle = audioItem.title + newline + newline + shoutcastInfo.getSongTitle();
			}
			else {
				activity.trackInfoTitle = audioItem.title;
			}
			// Any non-zero status counts as online.
			String onlineUnknownFormat = activity.getString(shoutcastInfo.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			String currentListeners = activity.getString(R.string.metadata_current_listeners,
					shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
			String peakListeners = activity.getString(R.string.metadata_peak_listeners,
					shoutcastInfo.peakListeners);
			String maxListeners = activity.getString(R.string.metadata_max_listeners,
					shoutcastInfo.maxListeners);
			String bitrate = activity.getString(R.string.metadata_bitrate,
					shoutcastInfo.bitrate);
			activity.trackInfoShoutcast =
					onlineUnknownFormat + newline
							+ currentListeners + newline
							+ peakListeners + newline
							+ maxListeners + newline
							+ bitrate;
		}
		else {
			activity.trackInfoTitle = audioItem.title;
			activity.trackInfoShoutcast = "";
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = audioItem.description;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty, and a file exists at the
	 * path the service gives for that name.
	 */
	private static boolean isFileCached(Audio59108 activity, String cacheFilename) {
		boolean result;
		if (activity.audioCacheService != null) {
			if (cacheFilename != null && cacheFilename.length() > 0) {
				String filePath = activity.audioCacheService.getFilePath(cacheFilename);
				File cacheFile = new File(filePath);
				result = cacheFile.exists();
			}
			else {
				result = false;
			}
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Hands newPlaylist to the service while keeping the track the service is on. If the service
	 * list is neither the activity's current object nor isSamePlaylist newPlaylist, nothing is handed
	 * over. Otherwise the player state is copied across and the service gets the new list.
	 */
	private static void syncPlaylist(Audio59108 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist serviceList = activity.audioService.getPlaylist();
			if (serviceList != null) {
				if (!serviceList.isEqualTo(activity.playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted when its item there is the service's
					// current item. Otherwise the index is looked up in newPlaylist, first by item
					// and then by URI. Example: the service list says 4 but item 4 is not the one
					// playing, and newPlaylist holds that item at 2, so newPlaylist's current
					// index becomes 2.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						AudioItem newItem = activity.audioService.getCurrentItem();
						if (newItem != null) {
							currentIndex = newPlaylist.indexOf(newItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(newItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's current index as it was.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied for every non-null service list, including one that
				// isEqualTo the activity's list.
				newPlaylist.playerState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.startPosition = 0;
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SyncCacheTask syncTask;
	private AudioCacheService audioCacheService;
	/**
	 * When the cache service connects, it is pointed at audio_cache.dat and given
	 * Audio59108_cache.dat for mergeAndDelete. Disconnecting clears cacheBound and infoTaskHolder.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio59108_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			infoTaskHolder = null;
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
