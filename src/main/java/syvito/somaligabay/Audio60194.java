/*
 * Shows an audio playlist in a RecyclerView, with a control bar that drives a bound AudioService
 * through intents and listens for its state through local broadcasts. The playlist is either built
 * straight from resource arrays or obtained from Audio60194_PlaylistManager, which loads, expands
 * and saves a JSON copy and reports the outcome by broadcast; the activity and the manager pass
 * playlists through the manager's static current-playlist slot. Receivers and the service binding
 * are set up in onStart and released in onStop. Shuffle and repeat modes persist in shared
 * preferences. The context menu offers track info dialogs, sharing, cache actions and setting a
 * track as ringtone after a permission chain.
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
 * One activity object is the click listener for all control buttons and the item-click and
 * context-menu listener for the list adapter. Its fields are declared throughout the class body
 * rather than in one block.
 */
public class Audio60194 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean isEnabledFlag = true;

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker shared by every instance of this activity, passing the
		// fixed key "material"; the result depends entirely on ParentChecker.
		return cacheHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource, so the set can change
		// without touching this code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static, so one checker serves every instance of this activity and outlives any single one.
	 */
	private static AndromoActivity.ParentChecker cacheHelper = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio60194_activity_title);
	}

	/**
	 * Obtained in onCreate; onStart registers all three receivers with it and onStop unregisters
	 * them, so broadcasts only arrive between those two calls and stay inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only cacheServiceConnection changes this flag.
	 */
	private boolean cacheServiceBound;

	/**
	 * The empty body replaces the superclass behaviour when the user leaves the activity; super is
	 * deliberately not called.
	 */
	@Override protected void onUserLeaveHint() { }
	@Override protected boolean isToolbarEnabled() {  return true; }
	@Override protected boolean isDetailActivity() { return false;	}
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected String getActivityTypeForAnalytics() {	return "Audio"; }
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	/**
	 * The order of steps matters: the control bar is inflated before the buttons are looked up,
	 * and the RecyclerView and layout manager exist before refreshAdapter can run in the
	 * resource-playlist branch. Saved state is read before the playlist decision because the
	 * decision reads showingTrackInfo and the pending-item flag.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio60194_activity_title);

		// The control bar lives in a ViewStub; setInflatedId(NO_ID) leaves the inflated root with
		// whatever id its own layout gives it, which is what later
		// findViewById(R.id.music_controls) calls look up.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because setPlayPauseVisible toggles them on every
		// state change; the other buttons only need a listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells the RecyclerView that adapter content changes never change its own size, so
		// notifyDataSetChanged calls do not trigger a full re-layout of the list container.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app id is kept because the share actions pass it to AppInfo.getAppName for the
		// fallback share text.
		if (themeResId == -1) {
			themeResId = AppInfo.getAppId(this);
		}

		// If there's saved info for a dialog, restore it.
		boolean trackInfoPending;
		// Keys read here must match those written in onSaveInstanceState. trackInfoPending becomes
		// true if a track info dialog was showing or if a metadata fetch was in progress (a saved
		// pendingItem), and it then suppresses the one-day max age below.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

			// Restores the text of the title line straight away, so after rotation it does not
			// flash back to its layout default before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// Only on a fresh launch: the "AutoPlayTrack" extra gives a list index to start, or -1 for
		// none. After rotation the saved-state branch skips this, so the track is not restarted;
		// refreshAdapter or onServiceConnected consumes the index and sets it back to -1.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, the activity decides the playlist source itself; when it is
		// busy loading or expanding, the playlist arrives later through PlaylistManagerReceiver.
		if (!Audio60194_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60194_track_types, R.array.Audio60194_track_files);
			if (playlistExpandable) {
				// needRefreshAction keeps the Refresh item in the options menu; only expandable
				// playlists get it.
				needRefreshAction = true;
				// Load a fresh playlist unless a track info dialog is showing or being prepared.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays (files, titles, descriptions, types). The folder is also used by
				// onPrepareDialog as the asset directory for track files, and the id is the class
				// name.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio60194/playlist_23";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio60194_track_files, R.array.Audio60194_track_titles,
						R.array.Audio60194_track_descriptions, R.array.Audio60194_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		else {
			// The playlist manager is busy; its broadcasts will deliver the playlist.
			if (savedInstanceState == null) {
				// On a fresh launch both flags are recomputed in one chained assignment; after
				// rotation they keep the values restored from the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio60194_track_types, R.array.Audio60194_track_files);
			}

			// The refresh spinner is shown only for an expansion, not for a plain load.
			if (Audio60194_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initialize the toolbar-related colors from the theme.
		applyToolbarColors(-1);
	}

	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Sets the colors of the playback controls.
	 *
	 * @param selectedColor The color to use, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(int selectedColor) {
		// A selectedColor of -1 means take the primary color of the toolbar theme; if that theme
		// attribute resolves to 0, accentColor keeps its current value. iconColor is then derived
		// from the theme's secondary color with accentColor as the fallback argument. Main
		// controls and time texts use accentColor, while shuffle and repeat use iconColor, so
		// their "off" look differs from the accent tint that updateShuffleIcon and
		// updateRepeatIcon give the "on" states.
		if (selectedColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = selectedColor;
		}

		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN paints the color only where the drawable has pixels, keeping the icon's shape
			// and transparency.
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(accentColor);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		// A titleColor of -1 means no title color was supplied, so the control bar background is
		// left alone; bodyColor goes through the same -1 rule in applyToolbarColors.
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyColor);
	}

	/**
	 * Gets the "event" name for logging. Returns a string of the form: "type_event"
	 *
	 * @return The event name.
	 */
	private static String eventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Each receiver is non-null exactly while it is registered; onStop nulls them, so the next
	 * onStart registers fresh ones.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	@Override
	public void onStart() {
		super.onStart();

		// Stored from the player preference; nothing else in this class reads it.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to and start AudioService.
		if (!serviceBound && !bindPending) {

			// bindPending blocks a second bindService call between this request and
			// onServiceConnected, for example when onStart runs again before the connection
			// completes.
			bindPending = true;
			// The START action with PLAYER_TYPE 0 goes to the service's onBind; BIND_AUTO_CREATE
			// creates the service if it is not already running.
			Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The filter also carries CATEGORY_DEFAULT; an intent with no categories still
			// matches, so broadcasts sent without a category are received.
			IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If this is the first start, audioService is still null and the bar shows its idle state;
		// onServiceConnected calls updatePlaybackUi again once the binder arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only an expandable playlist is refreshed when returning from the background: an EXPANDED
		// status starts a new expansion, a SAVED status requests a load accepting a copy up to
		// 86,400,000 ms (24 hours) old, and any other status does nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio60194_PlaylistManager.loadStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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

		// Stores the first fully visible row so refreshAdapter can scroll back to it when a new
		// playlist arrives.
		saveListPosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
		// configuration change is under way.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already saving or expanding it.
		if (playlistExpandable && !Audio60194_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) also interrupts the worker thread; the task checks isCancelled between list
		// items.
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Both flags reset, so the next onStart binds again. audioService keeps its reference
		// until onDestroy.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these makes setTrackTitleText and updatePlaybackUi look the views up again, and
		// makes a pending progressUpdater run stop rescheduling itself because it finds seekBar
		// null.
		trackTitleView = null;
		seekBar = null;

		// The current-time view is left visible, not mid-blink, while the activity is stopped.
		stopBlink();
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels any running metadata fetch so its callback does not try to show a dialog after
		// the activity is gone.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Note that the configuration is being retained.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes every key that onCreate reads back. GettingTrackInfo is written only when a fetch
		// is pending, and TrackInfoScrollY only when the dialog and its scroll view exist;
		// onCreate then falls back to null and 0.
		super.onSaveInstanceState(savedInstanceState);

		// Save current dialog info.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Save scroll position.
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
		 * The manager expands the resource arrays in the background and saves the result to
		 * Audio60194_playlist.json because SAVE_AFTER_EXPANDING is true; PlaylistManagerReceiver
		 * handles the PLAYLIST_EXPANDED broadcast by reading the manager's current playlist. The
		 * intent uses the application context, so it does not hold on to this activity.
		 */
		private void expandPlaylist() {

		// Call into the playlist manager service, which reports the finished expansion via a broadcast message.
		Intent managerIntent = new Intent("syvito.somaligabay.Audio60194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60194_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio60194/playlist_23";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		// A playlist shell with the folder, modes and id is handed to the manager's static slot
		// before the service is started.
		Audio60194_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60194_track_files);
		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60194_track_titles);
		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60194_track_descriptions);
		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60194_track_types);
		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60194_playlist.json");
		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		// Update the "Refresh" action bar menu item.
		startRefreshSpinner();
	}

	private int displayRotation = -1;

	/**
	 * Returns early when there is no RecyclerView yet. The first call creates the adapter and
	 * later calls only swap its playlist, then the saved scroll position is reapplied. Auto-play
	 * needs both a playlist and a connected service; otherwise the index stays set for
	 * onServiceConnected. Example: launched with AutoPlayTrack 3 and the service stopped, track 3
	 * plays and autoPlayIndex returns to -1. If the service is paused on this same playlist,
	 * nothing is played, so the paused session is kept, but the index is still cleared.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		// If the list already has an adapter, refresh it. Otherwise, create a new one.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio60194));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			}
			else {
				// With no index and nothing pending, the method returns early and leaves
				// autoPlayPending untouched.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}

	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1) from a stale view holder, are
		// ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio60194");
	}

	/**
	 * The activity playlist's current index is moved first, so it changes even if no item is found
	 * at that position. The whole playlist goes to the service with a start position of 0 and
	 * auto-resume off, and the track index travels in the play intent. trackTitleView is cleared
	 * so the next title update looks the view up again. Without a bound service, nothing is sent.
	 */
	private void playTrack(int index) {
		// Try to get an item at the current index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter rather than the playlist, so the index is interpreted in
		// the order the list shows.
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (listAdapter != null ? (AudioItem)listAdapter.getItem(index) : null);

		if (item != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoResume(false);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);

				startService(playIntent);

				trackTitleView = null;

				// If the binding was lost, the play intent itself is used to bind again; otherwise
				// the bar is refreshed at once.
				if (!serviceBound) {
					bindPending = true;
					bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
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
	 * Every service broadcast is dropped unless the service is working on this activity's
	 * playlist, so playback of a different playlist does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				// Not my intent - ignore it.
				return;
			}

			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {

				// Enum.valueOf throws if the STATE extra is missing (NullPointerException) or is
				// not a PlaybackState constant name (IllegalArgumentException).
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("syvito.somaligabay.extra.STATE"));
				intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

				switch (state) {
					// Stopped resets the seek bar and time to zero, shows the play button, and
					// blanks the title unless it already shows the "no track" text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisible(false);
						stopBlink();

						// If the station name is currently showing, clear it.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					// Preparing already shows the pause button and the new title, and resets the
					// position, before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						setPlayPauseVisible(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();

						setPlayPauseVisible(true);
						stopBlink();
						break;

					// Paused shows the play button and starts blinking the current time; Playing
					// and Stopped call stopBlink to end it.
					case Paused:
						setPlayPauseVisible(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so the list reflects which track is
				// playing or paused.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {

				// Ignored until updatePlaybackUi has found the seek bar. The position uses the
				// same unit as the bar's maximum, which updatePlaybackUi sets from getDuration.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty or missing text becomes the "no track" string. If the service has
				// stopped and the title shows anything other than that string, the new text is
				// replaced by an empty one.
				String nowText = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				if (nowText == null || nowText.length() == 0) {
					nowText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

					// If the station name is currently showing, clear it.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowText = "";
					}
				}

				setTrackTitleText(nowText);
			}
			else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {

				// Unused
			}
			else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				// Errors without a message leave the title unchanged.
				String error = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Called from ShoutcastResultCallback with fetched stream info, or directly from
	 * onPrepareDialog with ShoutcastInfo.empty(). The work is posted to uiHandler because dialogs
	 * must be shown on the main thread. Artist, album and year are set to empty strings so
	 * onPrepareDialog hides those sections.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_METADATA);

					// Compares by reference against the ShoutcastInfo.empty() instance that
					// onPrepareDialog passes when it skips the fetch.
					if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// Example: item title "Station" and song title "Song" give "Station", a
						// blank line, then "Song", using the platform line separator. Status is
						// online when info.status is non-zero, followed by one line each for
						// current and unique listeners, peak, maximum and bitrate.
						String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						StringBuilder shoutcastBuilder = new StringBuilder();
						shoutcastBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator);
						shoutcastBuilder.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
						trackInfoShoutcast = shoutcastBuilder.toString();
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml. If the error callback stored a
	 * value equal to the item's uri, onPrepareDialog skips the network fetch and shows the dialog
	 * with empty stream info.
	 */
	private boolean hasNewTrackInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Sets the ringtone, notification sound, or alarm sound to the selected playlist item.
	 *
	 * @param id          The id (or position) of the items whose sound to set.
	 * @param typePosition The ringtone type: 1=ringtone; 2=notification sound; 4=alarm sound.
	 */
	private void setRingtoneFor(int id, int typePosition) {

		// Only set the ringtone if external storage is ready.
		if (!isExternalStorageMounted()) {
			// getRingtoneTypeName throws for any type other than 1, 2 or 4, so typePosition must
			// already be one of the ChildWithRingtones constants.
			Toast.makeText(Audio60194.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typePosition)), Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist != null) {
			AudioItem selectedAudio = null;
			// An index outside the playlist leaves selectedAudio null, which leads to the "could
			// not get selected item" toast below.
			if (playlist.isValidIndex(id)) {
				selectedAudio = playlist.getItem(id);
			}

			if (selectedAudio != null) {

				if (selectedAudio.type.isLiveStream()) {
					Toast.makeText(Audio60194.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typePosition)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasTelephony() && typePosition == ChildWithRingtones.RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(Audio60194.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The SetRingtoneService sets the ringtone/notification/alarm sound in the background.
				Intent service = new Intent(Audio60194.this, SetRingtoneService.class);
				service.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", selectedAudio);
				service.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				service.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", typePosition);
				startService(service);
			}
			else {
				Toast.makeText(Audio60194.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio60194.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the ringtone type constants to display names. Example: 4 gives the alarm sound name,
	 * while 3 throws IllegalArgumentException with "Invalid type: 3". The request code for alarms
	 * is 3, so callers must translate request codes to type constants before calling this.
	 */
	private String getRingtoneTypeName(int typePosition) {
		switch (typePosition) {
			case ChildWithRingtones.RINGTONE_TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case ChildWithRingtones.RINGTONE_TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case ChildWithRingtones.RINGTONE_TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(typePosition)));
			}
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts as ready; a read-only mount is treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Runs on a background thread and returns a Boolean "dirty" flag; onPostExecute redraws the
	 * list only when something changed and the task was not cancelled. The activity field must be
	 * assigned before execute, since doInBackground dereferences it straight away.
	 */
	final class CacheStateUpdater extends AsyncTask {
	// Updates the cache status of the playlist items shown in the recycler view.
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// retain says whether cached files may be kept; allowAutoDownload says whether the
				// network is available for re-queuing downloads.
				boolean retain = NetworkState.isCacheAllowed();
				boolean allowAutoDownload = NetworkState.isAvailable();

				if (activity.audioService != null) {
					// The service's current item counts only when the service is playing this
					// playlist; otherwise AudioItem.empty() stands in for it.
					boolean istheSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (istheSame ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					for (int j = 0; j < count; j += 1) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(j);
						if (item == null) {
							continue;
						}

						String url = item.uri;

						boolean itmmatch = item.isSameTrack(currentItem);

						// Two rules keep cache entries consistent with disk. A retained entry
						// loses its retain flag when retention is not allowed or its file is gone.
						// A downloaded but unretained entry becomes retained if allowed and its
						// file exists, otherwise its state resets to NONE. Example: retain is true
						// but the file was deleted, so setRetain(url, false) runs and dirty
						// becomes true.
						if (activity.audioCacheService.hasEntry(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							// Check for files that were retained but no longer exist.
							if (cacheItem.retain) {
								boolean canRetain = (retain && activity.cacheFileExists(cacheItem.fileName));
								if (!canRetain) {
									activity.audioCacheService.setRetain(url, false);
									dirty = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canRetain = (retain && activity.cacheFileExists(cacheItem.fileName));
								if (canRetain) {
									activity.audioCacheService.setRetain(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}

							// QUEUED entries are downloaded again only when the network is
							// available and the item is downloadable and not a live stream. An
							// entry still marked PLAYING or STREAMING that is not the service's
							// current track is set to STOPPED.
							CacheItem.CacheState cachedState = cacheItem.state;

							// Queue any queued items again.
							if (allowAutoDownload && (cachedState == CacheItem.CacheState.QUEUED)) {

								// Only if this isn't a live source.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((cachedState == CacheItem.CacheState.PLAYING) || (cachedState == CacheItem.CacheState.STREAMING)) {
								if (!istheSame || !itmmatch) {
									// Make sure the item is stopped.
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									dirty = true;
								}
							}

						}

						// The current track's entry is then forced to STREAMING, PLAYING or PAUSED
						// from the service state; a stopped service leaves it as it is.
						if (istheSame && itmmatch) {
							if (activity.audioService.isPlaying()) {

								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}

								dirty = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

								dirty = true;
							}
						}

					}
				}

				else {		// No service; handle retain only.

					// Without the audio service, only the two retain rules above are applied.
					int items = activity.playlist.size();
					for (int j = 0; j < items; j += 1) {

						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(j);
						if (item == null) {
							continue;
						}

						String url = item.uri;

						if (activity.audioCacheService.hasEntry(url)) {

							CacheItem cacheItem = activity.audioCacheService.getItem(url);

							if (cacheItem.retain) {
								boolean canRetain = (retain && activity.cacheFileExists(cacheItem.fileName));
								if (!canRetain) {
									activity.audioCacheService.setRetain(url, false);
									dirty = true;
								}

							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

								boolean canRetain = (retain && activity.cacheFileExists(cacheItem.fileName));
								if (canRetain) {
									activity.audioCacheService.setRetain(url, true);
								}
								else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								dirty = true;
							}

						}

					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// The boolean is autoboxed to the Object result that onPostExecute unboxes.
			return dirty;
		}

		@Override
		protected final void onPostExecute(Object result_dirty_object) {
			boolean dirty = (Boolean) result_dirty_object ;

			if (!isCancelled()) {
				if (dirty) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		Audio60194 activity;

		@Override
		final protected void onCancelled() {

		}

	}
	private CacheStateUpdater cacheStateTask;

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns
	 * into an expansion. Example: 86,400,000 is 24 × 60 × 60 × 1000, so the caller accepts a saved
	 * copy up to one day old.
	 */
	private void requestPlaylistLoad(long maxAge) {

		Intent managerIntent = new Intent("syvito.somaligabay.Audio60194.PlaylistManager.action.LOAD", null, this, Audio60194_PlaylistManager.class);

		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60194_playlist.json");
		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(managerIntent);
	}

	/**
	 * The current playlist is placed in the manager's static slot before the SAVE intent is sent.
	 * This is called after every successful load and from onStop.
	 */
	private void savePlaylist() {

		Intent managerIntent = new Intent("syvito.somaligabay.Audio60194.PlaylistManager.action.SAVE", null, this, Audio60194_PlaylistManager.class);

		managerIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio60194_playlist.json");

		Audio60194_PlaylistManager.setCurrentPlaylist(playlist);

		startService(managerIntent);
	}

	/**
	 * Updates the repeat button icon.
	 *
	 * @param repeatMode The repeat state.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// OFF and unknown modes show the plain repeat icon in iconColor; ONE_TRACK switches to the
		// repeat-one icon and ALL_TRACKS to the plain icon, both in accentColor. In the ALL_TRACKS
		// case the later setColorFilter call replaces the earlier one.
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (repeatMode) {
				case OFF: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	/**
	 * Shows either the play button or the pause button.
	 *
	 * @param b True to show the pause button if this playlist is playing, false to show the play button.
	 */
	private void setPlayPauseVisible(boolean b) {
		// Are we playing? If so, show the pause button.
		boolean showPause = b && isPlaylistPlaying();

		// Example: b is true but the service plays a different playlist, so showPause is false and
		// the play button stays visible. Exactly one of the two buttons is visible after each
		// call.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The refresh item's action view is expanded to show activity. Before the options menu exists,
	 * the request is stored in startProgressWhenReady, which onCreateOptionsMenu honours and
	 * onSaveInstanceState carries across rotation.
	 */
	private void startRefreshSpinner() {

		// If the refresh menu item isn't available yet, note that the spinner should be started when it is.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a menu created later does not start the spinner.
	 */
	private void stopRefreshSpinner() {

		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * getPreferences uses a file private to this activity class. With nothing stored, the list
	 * scrolls to row 0.
	 */
	private void restoreListPosition() {

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		int index = prefs.getInt("listIndex", 0);

		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * NO_POSITION, for example with an empty list, is stored as 0. The player state and current
	 * track go into the same file, and commit writes synchronously before onPause returns.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs == null) {
				return;
			}

			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}

			editor.putInt("listIndex", index);

			if (playlist != null) {
				editor.putString("playerState", playlist.playerState.name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}

			editor.commit();
		}
	}

	/**
	 * @param menu The activity's options menu.
	 * @return The result of the superclass call.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is either forced onto the toolbar or removed, based on shareMenuEnabled.
		// The refresh item stays only for expandable playlists, and a spinner request stored
		// before the menu existed is started here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu opens, so the checked radio items always reflect the persisted
		// modes. Example: ONE_TRACK checks repeat_mode_single; OFF and unknown modes check
		// repeat_mode_off.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				MenuItem modeToCheck = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeToCheck != null) {
					modeToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						menuId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						menuId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem modeToCheck = repeatModeSubMenu.findItem(menuId);
				if (modeToCheck != null) {
					modeToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection.
		boolean handled;
		switch (item.getItemId()) {
			// Only shows a toast; no scrolling happens.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so refreshAdapter can return to it when the
				// expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio60194");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				handled = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share: {
				String nowText = "";

				// Prefers what the service reports: the formatted "listening to" title, then a
				// space and the current item's uri if it can be shared. Without a service track,
				// it falls back to the activity playlist's current item, and if nothing is found,
				// to "listening to" with the app name.
				if (audioService != null && audioService.hasTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (nowText.length() > 0) {
							nowText = nowText + " ";
						}
						nowText = nowText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowText = buildNowPlayingText(playlist.getCurrentItem());
				}

				String shareText = nowText.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, themeResId)) : nowText;

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle cases leave handled false, so the superclass also receives the item
				// after the mode changes.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					// Stopping goes through a service intent, so it works even if the binder was
					// lost.
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		// Unhandled items, and the two shuffle items, are passed on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Default tints used until applyToolbarColors replaces them; they remain if the toolbar theme
	 * attribute resolves to 0.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Background color of the control bar, set from the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * Checks playlist identity, not playback: a paused or stopped service still counts if it holds
	 * this playlist.
	 */
	private boolean isPlaylistPlaying() {
		// If there's a service, and if both the service and activity playlists are the same, return true. Otherwise, return false.
		return audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; bindPending is
	 * true from bindService until onStop.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
			/**
			 * Looked up lazily by the setters and cleared only where noted; the blinker toggles
			 * currentTimeView.
			 */
			private TextView currentTimeView;
			private TextView totalTimeView;
			private TextView trackTitleView;
			private SeekBar seekBar;
			/**
			 * Blink phase for the current-time view, flipped on each blinker tick.
			 */
			private boolean blinkVisible = false;
			/**
			 * True while the track info dialog is shown; saved across rotation so onCreate can
			 * skip the fresh playlist load.
			 */
			boolean showingTrackInfo;
			/**
			 * Built from resources, taken from the playlist manager, or replaced by the service's
			 * own instance in onServiceConnected.
			 */
			private Playlist playlist;
			/**
			 * Mirrors the text of the title line; saved across rotation and compared with the "no
			 * track" string in several places.
			 */
			private String statusText;
			private PlayerType streamType = PlayerType.STREAM;
			private MetadataLoader cacheServiceClient;

			/**
			 * All false, so the context menu offers only the track info item and
			 * onCreateOptionsMenu removes the share item.
			 */
			private boolean ringtoneEnabled = false;
			private boolean notificationEnabled = false;
			private boolean alarmEnabled = false;
			private boolean shareEnabled = false;
			private boolean shareMenuEnabled = false;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; every use checks it for null first.
	 */
	private AudioService audioService;

	/**
	 * Set only by cacheServiceConnection. When it is null, cache actions fall back to starting
	 * AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Created during activity construction on the main thread, so posted runnables run on the UI
	 * thread where dialogs and views may be touched.
	 */
	private final Handler uiHandler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes out of the reference held by the ServiceBinder; updatePlaybackUi
			// runs right after so the bar reflects the current state.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused session of this playlist resumes its blinking time display after
			// reconnecting.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this playlist without playback starting. If the service
				// already holds the same playlist, the activity adopts the service's instance so
				// both share one current index and order.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Update the service with my own playlist, without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					// If the playlist is the same, use the service's instance instead of my own.
					playlist = servicePlaylist;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play deferred from refreshAdapter runs here once the service is available;
				// an explicit index takes precedence over starting at track 0.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Icons are refreshed last because the mode getters may fall back on the playlist or
			// service chosen above.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder baser) {
			// selectFile is called before mergeAndDelete, so the merge works with the newly
			// selected cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) baser).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio60194_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheServiceClient = null;
		}
	};

	/**
	 * -1 means no pending auto-play index.
	 */
	private int autoPlayIndex = -1;
	/**
	 * volatile because the error callback may write it on another thread while onPrepareDialog
	 * reads it on the UI thread.
	 */
	volatile String lastBadHtml;

	private View trackInfoView;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_METADATA = 3;

	/**
	 * Each tick flips the current-time view's visibility. Starting from blinkVisible false, the
	 * first tick hides the view and sets the flag true, and the next tick shows it again. Nothing
	 * happens until the view has been looked up.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {

			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and reschedules itself only while it is playing, so pausing
	 * or stopping ends the chain. A position of -1 is passed to the bar, which clamps it to its
	 * minimum, and the time text shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Contents of the track info dialog, filled by loadTrackInfo or TrackInfoCallback and saved
	 * across rotation; null or empty values hide their section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	int trackInfoScrollY;

	/**
	 * loadShufflePref returns null only when no preferences object is available, because getString
	 * defaults to SEQUENTIAL. Example: with nothing stored the result is SEQUENTIAL, and the
	 * playlist and service values are used only in the null case.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();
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
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Sets the repeat mode to the value given and displays a toast with the specified message.
	 * @param repeatMode The repeat mode.
	 * @param message The message to display as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Updates the service, then the activity playlist, the icon and the preference, so the
		// mode survives restarts even without a service or playlist.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode to the value given and displays a toast with the specified message.
	 * @param shuffleMode The shuffle state.
	 * @param message The message to display as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The activity playlist is reshuffled whenever SHUFFLE is chosen. The service playlist is
		// shuffled only if hasSameOrder reports a different order, or if the activity has no
		// playlist; when both fields hold the same instance it is not shuffled twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A named preferences file, separate from the getPreferences file that holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Updates the shuffle button icon.
	 * @param shuffleMode The shuffle state.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only retints the button and keeps its current drawable; SEQUENTIAL and unknown
		// modes reset the drawable and use iconColor.
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	int themeResId = -1;

	/**
	 * One Toast is reused, so rapid taps replace the text of the visible toast instead of queuing
	 * several.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Toast toast = null;

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so saved state and later comparisons
	 * still see the latest text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Leaves the time visible; does nothing until currentTimeView has been looked up.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The argument is a cache file name resolved through getFilePath; null, empty or no cache
	 * service give false.
	 */
	private boolean cacheFileExists(String url) {
		return audioCacheService != null && url != null && url.length() > 0 && new File(audioCacheService.getFilePath(url)).exists();
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service, keeping the service's current track selected where possible.
	 *
	 * @param newPlaylist The new playlist.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {

				if (!svcPlaylist.isEqualTo(playlist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// If the service's current track isn't the item it's playing, look the item up in the new playlist.
					int trackIndex = svcPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play resumes at the activity playlist's current index, or 0 without a
					// playlist.
					playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio60194");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself. Otherwise only
				// the activity playlist's current index moves and rows are redrawn, with no
				// playback.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and the repeat button cycles
				// OFF, ONE_TRACK, ALL_TRACKS, back to OFF, each with a confirmation toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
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
	}

	/**
	 * The seek bar is looked up fresh each call. The active branch needs the service to hold this
	 * playlist. Title text is replaced only when the view has not been found yet, statusText is
	 * null, or it shows "no track", so a newer broadcast title is not overwritten. Durations of -1
	 * display "0:00".
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progressUpdater chain while audio is playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on every call.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// fromUser separates drags from the programmatic setProgress calls of
						// progressUpdater, so only user drags seek. A drag while another playlist
						// plays updates only the time text.
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});

				setPlayPauseVisible(audioService.isPlaying());
				return;
			}

			// The idle state: bar disabled and zeroed, play button shown, "no track" title,
			// blinking stopped, and rows redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Request codes 1 to 3 go through the storage permission flow and 50 identifies the return
	 * from the system write-settings screen. They are not the ringtone type constants, where the
	 * alarm type is 4.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
	private static final int REQUEST_PERMISSION_SETTINGS = 50;

	/**
	 * The pending code and position are stored first because the rationale dialog, the permission
	 * prompt and onRequestPermissionsResult all finish asynchronously. If the permission is
	 * already held, the request code is mapped to its ringtone type and acted on at once; an
	 * unknown code does nothing except clear the pending values.
	 */
	private void requestStoragePermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Uses the stored pending code, because this listener runs after
								// the method has returned.
								ActivityCompat.requestPermissions(Audio60194.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								// Fall through.
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackPosition = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Run the appropriate requested method.
			switch (requestCode) {
				case REQUEST_PERMISSION_RINGTONE: {
					setRingtoneFor(trackPosition, ChildWithRingtones.RINGTONE_TYPE_RINGTONE);
					break;
				}
				case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
					setRingtoneFor(trackPosition, ChildWithRingtones.RINGTONE_TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_PERMISSION_ALARM_SOUND: {
					setRingtoneFor(trackPosition, ChildWithRingtones.RINGTONE_TYPE_ALARM);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The same listener serves both buttons and tells them apart by the button argument;
		// cancelling the dialog goes to cancelListener.
		AlertDialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.yes, okListener).setNegativeButton(android.R.string.no, okListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result array is treated as a denial. The pending position is used before the
		// pending values are cleared at the end, regardless of the outcome.
		switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Set the ringtone.
					setRingtoneFor(pendingTrackPosition, ChildWithRingtones.RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Set the notification sound.
					setRingtoneFor(pendingTrackPosition, ChildWithRingtones.RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted. Set the alarm sound.
					setRingtoneFor(pendingTrackPosition, ChildWithRingtones.RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Opens the system screen where the user can let this package modify system settings;
	 * onActivityResult continues the chain with REQUEST_PERMISSION_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						// Fall through.
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	/**
	 * Before API 23 (M) this permission is granted at install time, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not consulted; Settings.System.canWrite decides. If writing is now
		// allowed and both pending values are set, the chain continues to the storage permission
		// step, otherwise the pending values are cleared.
		switch (requestCode) {
			case REQUEST_PERMISSION_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
						requestStoragePermission(pendingRequestCode, pendingTrackPosition);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns true if this device has telephony capability or if its telephony service can't be found.
	 *
	 * @return false only for devices whose phone type is none, such as wifi-only tablets.
	 */
	private boolean hasTelephony() {
		// A missing telephony service counts as having telephony; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Example: title T with album missing, artist A and year Y gives "T (A, Y)"; a shareable uri
	 * is appended after a space. With no title, the uri alone is used. The text is always passed
	 * through the listening_to format, with an empty argument when the item is null or has neither
	 * title nor uri.
	 */
	private String buildNowPlayingText(AudioItem item) {

		String text = "";
		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotYear = year != null && year.length() > 0;

				if (gotAlbum || gotArtist || gotYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(title).append(" (");
					if (gotAlbum) {
						builder.append(album);
						if (gotArtist) {
							builder.append(", ").append(artist);
						}
						if (gotYear) {
							builder.append(", ").append(year);
						}
					}
					else if (gotArtist) {
						builder.append(artist);
						if (gotYear) {
							builder.append(", ").append(year);
						}
					}
					else if (gotYear) {
						builder.append(year);
					}

					builder.append(")");
					title = builder.toString();
				}

				if (item.hasShareableUri()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					text = title;
				}
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Ringtone type values passed to SetRingtoneService as RINGTONE_TYPE and accepted by
	 * getRingtoneTypeName.
	 */
	private static class ChildWithRingtones {

		private static final int RINGTONE_TYPE_RINGTONE = 1;
		private static final int RINGTONE_TYPE_NOTIFICATION = 2;
		private static final int RINGTONE_TYPE_ALARM = 4;
	}

	/**
	 * The group id encodes the action and the item id encodes the list position, matching the
	 * switch in onContextItemSelected. The track info item is added only when the item exists, and
	 * the ringtone item also requires telephony.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				int trackInfoStringId = R.string.audio_context_menu_track_info;
				menu.add(6, position, 0, trackInfoStringId);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Each context menu item's id is the recyclerView list position of the view.
			if (ringtoneEnabled && hasTelephony()) {
				int ringtoneStringId = R.string.audio_context_menu_ringtone;
				menu.add(1, position, 0, ringtoneStringId);			// Group 1
			}

			if (notificationEnabled) {
				int notificationStringId = R.string.audio_context_menu_notification_sound;
				menu.add(2, position, 0, notificationStringId);			// Group 2
			}

			if (alarmEnabled) {
				int alarmStringId = R.string.audio_context_menu_alarm_sound;
				menu.add(3, position, 0, alarmStringId);			// Group 3
			}

			if (shareEnabled) {
				int shareStringId = R.string.audio_context_menu_share;
				menu.add(4, position, 0, shareStringId);			// Group 4
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		int menuItemId = menuItem.getItemId();		// Index (recyclerView list position) of the view in which the context menu item is clicked, or -1.

		// An item id of -1 carries no list position, so the superclass handles it.
		if (menuItemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// Setting a sound needs write-settings access before the storage permission; without
			// it the chain starts at the system settings screen instead.
			case 1: {		// Set ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_PERMISSION_RINGTONE, menuItemId);
						break;
					}

					requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, menuItemId);
				}
				break;
			}
			case 2: {		// Set notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, menuItemId);
						break;
					}

					requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, menuItemId);
				}
				break;
			}
			case 3: {		// Set alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(REQUEST_PERMISSION_ALARM_SOUND, menuItemId);
						break;
					}

					requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, menuItemId);
				}
				break;
			}
			case 4: {		// Share (send)
				if (shareEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemId);
						if (selectedItem != null) {
							String nowText = buildNowPlayingText(selectedItem);
							if (nowText.length() == 0) {
								nowText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}

				break;
			}
			case 6: {		// Track info
				// Setting pendingItem before showDialog is required: onPrepareDialog reads it to
				// choose and start the metadata fetch.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemId);
					if (selectedItem != null) {
						pendingItem = selectedItem;
						showDialog(DIALOG_METADATA);
					}
				}
				break;
			}
			// Two PendingIntents get fresh request codes from RequestCodes.next(), so they do not
			// replace each other or other PendingIntents for the same service. The play intent
			// carries the track index, playlist id, manager prefix, optional title, and a pending
			// load intent for the playlist file; the cache service fires it once the download
			// finishes. Without a bound cache service, a DOWNLOAD intent with AUTOPLAY true does
			// the same.
			case 11: {	// Cache: Cache, then play.
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {

							// Build an intent to queue the specified item and play it.
							int alarmId = RequestCodes.next();

							Playlist dloadPlaylist = playlist;
							String title = item.title;

							Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", menuItemId);
							playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
							if (dloadPlaylist != null) {
								playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", dloadPlaylist.id);
							}
							playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio60194_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
							}

							Intent load = Audio60194_PlaylistManager.createLoadIntent(this, "Audio60194_playlist.json");

							playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));

							PendingIntent pi = PendingIntent.getService(this, alarmId, playIntent, 0);

							if (pi != null) {

								if (audioCacheService != null) {
									audioCacheService.downloadFile(item.uri, false, true, pi);
								}
								else {

									Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
									downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pi);
									startService(downloadIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio60194");
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}
			// Download only, so AUTOPLAY is false and no play intent is attached.
			case 12: {		// Cache: Cache
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						if (item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
							}
							else {

								Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			}
			case 13: {		// Cache: Cancel Download
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14: {		// Audio: Play
				playTrack(menuItemId);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60194");
				break;
			}
			case 15: {		// Audio: Play cached
				playTrack(menuItemId);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio60194");
				break;
			}
			case 16: {		// Audio: Pause
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pause);
				}
				break;
			}
			case 17: {		// Audio: Stop
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stop);
				}
				break;
			}

			case 18: {		// Audio: Reset
				if (audioService != null && playlist != null) {

					// For the current track, playback is sought to 0 and the stored progress is
					// reset; for any other track only the stored progress is reset, which needs
					// the cache service.
					boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(menuItemId);
					boolean needResetAdapter = false;

					if (isCurrent) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
						}
						needResetAdapter = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(menuItemId), 0);
						needResetAdapter = true;
					}

					if (needResetAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {

							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {		// Cache: Delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {

						if (audioCacheService != null) {
							audioCacheService.deleteFile(item.uri);
						}
						else {

							Intent deleteIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every recognised group reports the item as handled, even when its enable flag or a null
		// check stopped it from doing anything.
		return true;
	}

	/**
	 * The item whose metadata is being fetched; also saved in the bundle so a fetch interrupted by
	 * rotation is restarted.
	 */
	AudioItem pendingItem;
	/**
	 * Holds the running fetch, whichever subclass onPrepareDialog started, so it can be cancelled
	 * from the dialog or onDestroy.
	 */
	TrackInfoTask metadataTask;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. Cancelling the
	 * progress dialog cancels the fetch. The track info layout is kept in trackInfoView so
	 * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_METADATA: {
				ProgressDialog metaDialog = new ProgressDialog(this);
				dialog = metaDialog;
				metaDialog.setMessage(getString(R.string.getting_track_info));
				metaDialog.setIndeterminate(true);
				metaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_METADATA);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Both closing the dialog with OK and cancelling it clear
						// showingTrackInfo.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});

				dialog = trackInfoBuilder.create();

				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so a reused dialog always shows the latest fields. Each
		// section's heading, divider and text are hidden together when the value is null or empty;
		// loadTrackInfo's empty artist, for example, hides all three artist views.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {

				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Album

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Year

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {

					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Shoutcast, if any

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Description

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is restored in a posted runnable so it runs after the
						// dialog's layout; it is applied only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}

				// The showingTrackInfo flag is reset by the dialog's click and cancel listeners.
			}
		}
		else if (id == DIALOG_METADATA) {
			// Live streams are fetched only if hasNewTrackInfo allows it, otherwise the dialog
			// opens with empty stream info. Other items read metadata from a bundled asset or a
			// remote uri. Example: folder "Audio60194/playlist_23" and uri "a.mp3" open the asset
			// "Audio60194/playlist_23/a.mp3".
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewTrackInfo(item.uri)) {
						pendingItem = item;

						ShoutcastResultCallback callback = new ShoutcastResultCallback(this, item);
						StreamInfoTask task = new StreamInfoTask(callback);
						metadataTask = task;
						task.execute(new String[] {item.uri});
					}
					else {
						loadTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					pendingItem = item;

					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try {
							String file = item.uri;
							String folderName = playlist != null ? playlist.folder : null;
							String path = file;
							if (folderName != null && !"".equals(folderName)) {
								path = folderName + "/" + file;
							}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog is removed from a posted runnable.
							ex.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new AssetLoadFailedRunnable(this));
							}
						}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(callback);
						metadataTask = task;
						task.execute(new String[] {item.uri});
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed from a posted runnable.
				if (uiHandler != null) {
					uiHandler.post(new NoPendingItemRunnable(this));
				}
			}
		}
	}


	/**
	 * Receives the manager's load, expand, save and error results for this playlist. On a load or
	 * expansion, the modes are read before the playlist is replaced, because the getters can fall
	 * back on the old playlist, and then copied onto the new one. isSamePlaylist is also computed
	 * beforehand and is true only when a service exists that holds nothing or the old playlist;
	 * that guarantees audioService is non-null where it is later used.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Save the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio60194_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					// Restore the repeat and shuffle modes just saved.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only loaded playlists are saved here; expansions were already requested with
					// SAVE_AFTER_EXPANDING.
					savePlaylist();

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// When no stored copy is usable, the playlist is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// Save the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio60194_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("syvito.somaligabay.Audio60194.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// PlaylistStatus.valueOf throws if the status string is not a constant name.
					// Of the error statuses, only ERROR_EXPANDING changes the screen, by stopping
					// the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
						case ERROR_LOADING: {

							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();

							break;
						}
						case ERROR_SAVING: {

							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}


	/**
	 * Receives the stream-info fetch result. A result goes to loadTrackInfo, which posts the
	 * dialog work to the UI thread; on error codes -3 and -1 the html argument is stored in
	 * lastBadHtml, which hasNewTrackInfo compares with later uris.
	 */
	class ShoutcastResultCallback implements StreamInfoTask.ResultCallback {

		private final Audio60194 activity;
		private final AudioItem item;

		public ShoutcastResultCallback(Audio60194 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onResult(ShoutcastInfo result) {
			activity.loadTrackInfo(item, result);
		}

		@Override
		public void onError(String html, int code) {
			if (code == -3 || code == -1) {
				activity.lastBadHtml = html;
			}
		}

	}


	/**
	 * Clears the fetch state on the calling thread, then shows the dialog from the UI thread. A
	 * null result only removes the progress dialog. trackInfoShoutcast is set to null, which hides
	 * the stream section.
	 */
	class TrackInfoCallback implements TrackInfoListener {

		private final Audio60194 activity;
		private final AudioItem item;

		public TrackInfoCallback(Audio60194 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final TrackInfo result) {

			activity.metadataTask = null;
			activity.pendingItem = null;

			// Dialogs must be shown on the UI thread.
			activity.uiHandler.post(new Runnable() {
				@Override
				public void run() {
					activity.removeDialog(DIALOG_METADATA);

					if (result != null) {
						activity.trackInfoTitle = result.title;
						activity.trackInfoArtist = result.artist;
						activity.trackInfoAlbum = result.album;
						activity.trackInfoYear = result.year;
						activity.trackInfoShoutcast = null;
						activity.trackInfoDescription = item.description;

						activity.trackInfoScrollY = 0;

						activity.showingTrackInfo = true;
						activity.showDialog(DIALOG_TRACK_INFO);
					}
				}
			});
		}
	}


	/**
	 * Static with an explicit activity reference, so it holds no hidden outer instance; it only
	 * removes the progress dialog after a failed asset open.
	 */
	private static class AssetLoadFailedRunnable implements Runnable {
		private final Audio60194 activity;

		public AssetLoadFailedRunnable(Audio60194 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_METADATA);
		}
	}

	/**
	 * Removes the progress dialog when DIALOG_METADATA is prepared without a pending item.
	 */
	private static class NoPendingItemRunnable implements Runnable {
		private final Audio60194 activity;

		public NoPendingItemRunnable(Audio60194 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_METADATA);
		}
	}
}
