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
import android.graphics.Color;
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
 * The activity is its own click listener for the panel buttons and its own item-click and
 * context-menu listener for the playlist adapter, so all of these callbacks land in methods of
 * this class.
 */
@SuppressWarnings("SameParameterValue")
public class Audio202878 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean firstRun = true;
	/**
	 * Holds the primary swatch colour once onToolbarSwatchReady gets a non-white one, and that
	 * colour becomes the background of the playback controls.
	 */
	private int toolbarColor;
	protected RecyclerView trackList;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	/**
	 * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppId, and the share paths
	 * pass it to AppInfo.getAppName for their fallback text.
	 */
	int sourceId = -1;

	/**
	 * Carry the context-menu group id (ringtone, notification or alarm) and the playlist index
	 * across the asynchronous permission steps. -1 in either field means nothing is pending, and
	 * every decline, cancel or finished result resets both. These fields are not written to the
	 * saved-instance bundle.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionAction = -1;

	private LocalBroadcastManager broadcastManager;
	private Toast toast = null;
	/**
	 * Tint for play, pause, previous, next, the title and both time labels, and for an active
	 * shuffle or repeat indicator; applyToolbarTint recomputes it from the toolbar theme or from a
	 * swatch.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for an inactive shuffle or repeat indicator; applyToolbarTint derives it from the theme
	 * and primaryColor, and it equals primaryColor when the theme gives no resource.
	 */
	private int secondaryColor = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and either onServiceDisconnected or the
	 * unbind in onStop. bindPending stops onStart from calling bindService again while a bind is
	 * already under way.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * On connect, the activity takes the service from the binder, refreshes the panel, reconciles
	 * the two playlists and starts any autoplay that was waiting for the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is read through the binder's serviceRef; the null checks on audioService
			// further down cover a reference that yields nothing.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Refreshing first makes the seek bar, times and buttons show the service's real state
			// before any autoplay below changes it.
			refreshPlaybackUi();

			// A service paused on this same playlist gets the blinking current-time display that
			// the Paused broadcast would otherwise start.
			if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinkHelper != null) {
					blinkHelper.start();
				}
			}

			//
			// If the service has no playlist yet, give it ours. If it already plays
			// the same playlist, adopt the service's copy. Then start any requested
			// autoplay track.
			//
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or missing service playlist receives ours with position 0 and
				// auto-resume off. When the service already holds the same playlist, its copy is
				// adopted instead, so the current index and state in the list match what is
				// actually playing.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
						if(playlistAdapter != null) {
							// The adapter is pointed at the adopted object so the rows and the
							// service read one playlist instance.
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// autoPlayTrack comes from the launch intent and wins over autoPlayFirst. Both are
				// cleared after use, so a later reconnect does not start the track again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			// Run after the connection is set up so the indicators match getShuffleMode and
			// getRepeatMode; these read preferences first and only fall back to the playlist or
			// service when the preferences are unavailable.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference, and code below
			// checks the reference rather than this flag.
			serviceBound = false;
		}
	};

	// Context menu ids
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * In onCreateContextMenu these ids are the menu group id and the item id carries the playlist
	 * index, so onContextItemSelected switches on the group. The ringtone, notification and alarm
	 * values are also used as permission request codes, which is how onRequestPermissionsResult
	 * maps a grant back to a ringtone type.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_AND_CACHE = 11;
	private static final int CONTEXT_MENU_CACHE = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_AUTOPLAY = 14;
	private static final int CONTEXT_MENU_FROM_CACHE = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * showDialog with this id does not load anything by itself; the track-info lookup starts in
	 * onPrepareDialog from pendingItem.
	 */
	private static final int DIALOG_LOADING = 3;

	// Activity results
	private static final int RESULT_WRITE_SETTINGS_PERMISSION = 50;

	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The cache service reference is filled on connect and used directly by the cache context
	 * actions; without it those actions fall back to startService intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first and then the activity-specific file name is
			// passed to mergeAndDelete, so the merge runs against the file just selected.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio202878_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// pendingLoader is dropped with the connection so nothing keeps using it after the
			// cache service goes away.
			pendingLoader = null;
		}
	};

	/**
	 * Any running sync task is cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog for the track-info dialog; onSaveInstanceState reads its scroll
	 * view to keep the reading position across recreation.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields survive recreation through the bundle and are what onPrepareDialog
	 * shows; each section except the title is hidden when its string is null or empty.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. Saving it as a parcelable lets onCreate see that a
	 * lookup was in flight and reload the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so it can be cancelled from the loading dialog or in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Holds the value the live-stream info task passed to onError for codes -3 and -1; hasNewHtml
	 * compares an item's uri against it to skip repeated lookups. It is volatile so a write from
	 * the callback's thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * These flags gate both the matching context-menu entries and their handlers; an entry is
	 * added and acted on only while its flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;
	/**
	 * Flipped by the blink runnable each time it runs, choosing whether the current-time label is
	 * shown or hidden next.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its looper is the main thread and posted runnables can touch
	 * views.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when the playlist comes from Audio202878_PlaylistManager rather than being built in
	 * onCreate; the restart, stop and refresh paths only talk to the manager when it is set.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * needRefresh keeps the refresh menu item. startProgressWhenReady records a refresh animation
	 * asked for before the menu existed, so onCreateOptionsMenu can start it later.
	 */
	private boolean needRefresh;
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private boolean retainingConfig;
	protected LinearLayoutManager layoutManager;
	/**
	 * Updates the seek bar and the current-time label from the service once a second, and re-posts
	 * itself only while the service is playing, so it stops on its own after a pause or stop. A
	 * position of -1 means unknown and shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if(pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Screen rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	private Playlist playlist;
	/**
	 * -1 means no autoplay request; onCreate reads it from the launch intent only on a fresh
	 * start.
	 */
	private int autoPlayTrack = -1;
	/**
	 * The runnable given to Blinker flips the current-time label between visible and invisible
	 * each time it runs; stopBlink later forces it back to visible.
	 */
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkOn) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * A non-null receiver means it is registered with broadcastManager; onStop unregisters it and
	 * sets it to null so the next onStart registers a fresh one.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The last text passed to setTrackTitle. It is saved in the bundle and compared against the
	 * no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;
	private SetRingtoneReceiver ringtoneReceiver;
	private MetadataLoader pendingLoader;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;

	public Audio202878() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared static checker whether the "material" parent can be reached from this
		// activity.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from an array resource, not from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio202878_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set title
		setToolbarTitle(R.string.Audio202878_activity_title);

		// Inflate music control (playback) panel
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated root keeps the id declared in its own layout
			// instead of taking one from the stub.
			vs.setInflatedId(-1);
			if (vs.inflate() == null) {
				vs.setVisibility(View.GONE);
			}
		}

		// Wire up buttons
		if (playButton == null) {
			// The buttons may already be cached, so they are looked up only when still null; the
			// same cache is filled lazily by updatePlayButtons.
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

		ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
		if (btnPrev != null) {
			btnPrev.setOnClickListener(this);
		}
		ImageButton btnNext = (ImageButton) findViewById(R.id.next);
		if (btnNext != null) {
			btnNext.setOnClickListener(this);
		}

		ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			btnShuffle.setOnClickListener(this);
		}

		ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			btnRepeat.setOnClickListener(this);
		}

		// Wire up recycler view
		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the list's own size, which lets the RecyclerView skip a full relayout
		// when items change.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (sourceId == -1) {
			sourceId = AppInfo.getAppId(this);
		}

		boolean getItemInfo = false;
		// The keys here must match onSaveInstanceState exactly, including the "LastBad7Html"
		// spelling.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null saved item means a track-info lookup was running when the activity was
			// destroyed.
			getItemInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown at once so the title does not flash empty before the
			// service reconnects.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
		}

		Intent intentData = getIntent();
		// Only a fresh launch reads the autoplay extra; after recreation the bundle is present and
		// the request is not repeated.
		if (intentData != null && savedInstanceState == null) {
			this.autoPlayTrack = intentData.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intentData.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// max age of 24 × 60 × 60 × 1000 = 86,400,000 ms (one day). If the track-info dialog was
		// showing or a lookup was pending, the max age is 0 instead. A non-expandable playlist is
		// built right here from the resource arrays.
		if(!Audio202878_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio202878_track_types, R.array.Audio202878_track_files);

			if(playlistExpandable) {
				needRefresh = true;
				loadPlaylist(showingTrackInfo || getItemInfo ? 0 : 24L * 60L * 60L * 1000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This folder and the class-name id are the same values expandPlaylist uses, so
				// both construction paths describe the same playlist.
				expander.folder = "Audio202878/playlist_9";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio202878_track_files, R.array.Audio202878_track_titles, R.array.Audio202878_track_descriptions, R.array.Audio202878_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();

				playlist = resourceExpander.build();

				// The service may not be bound yet; in that case the connection callback later
				// reconciles the playlists and runs any autoplay.
				bindPlaylistAdapter();
			}
		} else {
			// When the manager is already busy, only a fresh start recomputes expandability. An
			// expansion in progress gets its refresh animation back, and the PLAYLIST_EXPANDED or
			// ERROR broadcast stops it.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio202878_track_types, R.array.Audio202878_track_files);
				needRefresh = playlistExpandable;
			}
			if(Audio202878_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}

		// Color.WHITE asks applyToolbarTint to take the primary colour from the toolbar theme.
		applyToolbarTint(Color.WHITE);
	}

	private void applyToolbarTint(int toolbarTint) {
		// WHITE is treated as "no colour given": the primary colour then comes from the toolbar
		// theme, and stays unchanged if the theme attribute resolves to 0. Any other value is used
		// as the primary colour directly. The secondary colour starts equal to the primary and is
		// replaced by the theme's secondary for that primary when a theme exists.
		if(toolbarTint == Color.WHITE) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(resId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			primaryColor = toolbarTint;
		}

		secondaryColor = primaryColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(resId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
		}

		ImageView btnPlay = (ImageView)findViewById(R.id.play);
		if(btnPlay != null) {
			btnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView btnPause = (ImageView)findViewById(R.id.pause);
		if(btnPause != null) {
			btnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txtTitle = (TextView)findViewById(R.id.track_title);
		if(txtTitle != null) {
			txtTitle.setTextColor(primaryColor);
		}

		TextView txtCurrent = (TextView)findViewById(R.id.time_current);
		if(txtCurrent != null) {
			txtCurrent.setTextColor(primaryColor);
		}

		ImageView btnPrev = (ImageView)findViewById(R.id.prev);
		if(btnPrev != null) {
			btnPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView btnNext = (ImageView)findViewById(R.id.next);
		if(btnNext != null) {
			btnNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the secondary tint here; updateShuffleIndicator and
		// updateRepeatIndicator later switch an active mode to the primary tint.
		ImageView btnShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if(btnShuffle != null) {
			btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView btnRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(btnRepeat != null) {
			btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView txtTotal = (TextView)findViewById(R.id.time_total);
		if(txtTotal != null) {
			txtTotal.setTextColor(primaryColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if(primaryColor != Color.WHITE) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTint(secondaryColor);
	}

	private static String getEventName() {
		// Always gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		//
		// Bind to player service
		//
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent i = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			i.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Every action the service broadcasts for playback state, text, position, track and
			// errors goes to one receiver, which ignores them unless the service is playing this
			// playlist.
			IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			intentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			intentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			intentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			// The manager's five broadcasts share one receiver that switches on the action string.
			IntentFilter intentFilter = new IntentFilter("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio202878_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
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

		saveListState();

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

		if (playlistExpandable && !Audio202878_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			// Clearing bindPending as well lets the next onStart bind again.
			bindPending = false;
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

		trackTitleView = null;
		seekBar = null;
		// stopBlink also shows the time label again, so it is not left hidden while the screen is
		// stopped.
		stopBlink();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// The info task is cancelled before destruction so its callback does not run against a
		// destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read only while the dialog is showing; otherwise the key is left
		// out and onCreate's default of 0 applies.
		if(showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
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
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager's static current playlist is set to one built only from the folder, the modes
	 * and the id, with no fromResources call. The EXPAND intent then carries the resource-array
	 * ids and the file name and asks the manager to save after expanding. The reply comes back as
	 * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio202878.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio202878_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio202878/playlist_9";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio202878_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio202878_track_files);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio202878_track_titles);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio202878_track_descriptions);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio202878_track_types);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio202878_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);

		// Start playlist animation
		startRefreshAnimation();
	}

	private void bindPlaylistAdapter() {
		// Without a recycler there is nowhere to bind, and the autoplay checks below are skipped
		// as well.
		if (trackList == null) {
			return;
		}

		// Wire up list view. Re-use the adapter if there is one.
		RecyclerView.Adapter adapter = trackList.getAdapter();
		// A single adapter is created once and afterwards only has its playlist swapped, so scroll
		// state and listeners survive playlist reloads.
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio202878);
			trackList.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = ((PlaylistAdapter) adapter);
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// The list is scrolled back to the position that saveListState stored.
		restoreListScroll();

		//
		// If an autoplay track was requested, start it when the service has media,
		// or when it is paused on a different playlist.
		//
		if (playlist != null && audioService != null) {
			// A requested track starts only if the service is stopped, or paused on a different
			// playlist. For example, a service paused on this same playlist is left alone, and a
			// stopped one plays the track. The request is cleared in every case so it fires at
			// most once.
			if(autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if(autoPlayFirst) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if(position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio202878");
	}

	/**
	 * The local current index moves even when no service is bound. Playback starts only when the
	 * adapter has an item at the position and a service reference exists: the playlist is handed
	 * over with position 0 and auto-resume off, and a play action with TRACK_INDEX is sent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view forces refreshPlaybackUi to write the new now-playing
			// text.
			trackTitleView = null;
			// If the connection is gone, the same intent is used to bind again, and
			// onServiceConnected refreshes the UI; otherwise the refresh runs right away.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// This named preferences file holds the shuffle and repeat modes. The list position uses
		// getPreferences instead, whose file belongs to this activity alone.
		return getSharedPreferences("syvito.somaligabay.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and the preferences, and
	 * commit writes it synchronously. A toast appears only for a non-empty message, so the
	 * options-menu path passes null and stays silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode playerState, String toastMessage) {
		if(audioService != null) {
			audioService.setRepeatMode(playerState);
		}

		if(playlist != null) {
			playlist.repeatMode = playerState;
		}

		updateRepeatIndicator(playerState);

		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", playerState.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Choosing SHUFFLE reshuffles the local playlist immediately; choosing SEQUENTIAL only
		// changes the mode field here.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			// The service copy is shuffled only when its order differs from the local playlist.
			// When the service holds the same object adopted in onServiceConnected, the local
			// shuffle above already reordered it, and shuffling again would give a different
			// order.
			boolean shouldShuffle = true;
			if(playlist != null) {
				shouldShuffle = !servicePlaylist.hasSameOrder(playlist);
			}
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && shouldShuffle) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences preferences = getPrefs();
		if(preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference comes first. The playlist, then the service, then OFF are used
		// only when savedRepeatMode returns null, which happens only when no preferences object is
		// available.
		Playlist.RepeatMode repeatMode = savedRepeatMode();

		if(repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The same lookup order as getRepeatMode, with SEQUENTIAL as the last default.
		Playlist.ShuffleMode shuffleMode = savedShuffleMode();

		if(shuffleMode == null) {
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

	private Playlist.RepeatMode savedRepeatMode() {
		final SharedPreferences preferences = getPrefs();
		// A missing key yields OFF's name, so the result is non-null whenever preferences exist. A
		// stored string that is not a RepeatMode name makes valueOf throw
		// IllegalArgumentException.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		final SharedPreferences preferences = getPrefs();
		// A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
		// IllegalArgumentException.
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void restoreListScroll() {
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Index 0, the top of the list, is used when nothing has been saved yet.
			final int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void saveListState() {
		if (layoutManager != null) {
			// The first fully visible row is saved. NO_POSITION, which occurs for an empty list or
			// a row taller than the viewport, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					// The player state and current track index are saved next to the scroll
					// position, but only when a playlist exists.
					if(playlist != null) {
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is kept, and promoted to the action bar with an icon, only when
		// shareInMenu is set; otherwise it is removed.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh entry survives only for expandable playlists. Keeping a reference lets
		// start/stopRefreshAnimation expand or collapse its action view, and an animation
		// requested before the menu existed is started now.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Unmatched repeat modes fall through to the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK :
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						id = R.id.repeat_mode_all;
						break;
					default :
						break;
				}

				MenuItem item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off : {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on : {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			// The repeat entries act only when a playlist exists; otherwise result stays false and
			// the item goes to the superclass.
			case R.id.repeat_mode_off : {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single : {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all : {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			case R.id.refresh : {
				// The list position is saved before expanding, so the reloaded list can scroll
				// back to it in bindPlaylistAdapter.
				result = true;
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio202878");
				break;
			}

			case R.id.stop : {
				result = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			case R.id.share : {
				result = true;

				// The text is built in stages. A service with a track gives "listening to" plus
				// the now-playing text, with the no_track placeholder skipped, and the current
				// item's shareable uri is appended after a space. Without a service track, the
				// playlist's current item goes through describeItem. If the text is still empty,
				// it becomes "listening to" plus the app name.
				String url = "";
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						url = audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeItem(playlist.getCurrentItem());
				}

				if (url != null && url.length() > 0) {
					if (text.length() > 0) {
						text += " ";
					}
					text += url;
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				break;
			}
		}

		return result || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both the service and a local playlist exist and the service's playlist is
		// the same playlist; most service-driven UI updates depend on this.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);

			if(selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
			}

			// A null item gets the generic header and no track-info entry.
			if(selectedItem != null) {
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index; -1 goes straight to the superclass. Every handled
		// group returns true even when its own checks stop the action.
		final int index = item.getItemId();
		if(index != -1) {
			Intent shareIntent;
			switch (item.getGroupId()) {
				case CONTEXT_MENU_SET_RINGTONE :
					if (ringtoneEnabled) {
						// When system settings can already be written, the flow goes straight to
						// the storage permission. Otherwise the write-settings screen comes first,
						// and onActivityResult continues to the storage step.
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_SET_RINGTONE, index);
						} else {
							// Request write settings permission as part of the process
							requestWriteSettings(CONTEXT_MENU_SET_RINGTONE, index);
						}
					}
					break;

				case CONTEXT_MENU_SET_NOTIFICATION_SOUND :
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
						} else {
							// Request write settings permission as part of the process
							requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;

				case CONTEXT_MENU_SET_ALARM_SOUND :
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
						} else {
							// Request write settings permission as part of the process
							requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND, index);
						}
					}
					break;

				case CONTEXT_MENU_SHARE :
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String text = describeItem(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								shareIntent = null;
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							shareIntent = null;
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				case CONTEXT_MENU_TRACK_INFO :
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// Only pendingItem is set here; showing the loading dialog runs
							// onPrepareDialog, which starts the actual lookup.
							pendingItem = selectedItem;
							showDialog(DIALOG_LOADING);
						}
					}
					break;

				case CONTEXT_MENU_CACHE :
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						// Only downloadable, non-live items are cached. A bound service is called
						// directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts the
						// cache service.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(selectedItem.uri);
							} else {
								Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;

				case CONTEXT_MENU_PLAY_AND_CACHE :
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// A PLAY intent for the service is prepared (index, player type 0,
							// playlist id, manager prefix, optional title) plus a PendingIntent
							// that reloads the saved playlist. The PLAY intent is wrapped in a
							// PendingIntent that the cache side receives with the download. Extras
							// take no part in PendingIntent matching, so each wrapper gets a fresh
							// request code; otherwise an existing PendingIntent for another track
							// would be returned with its old extras.
							int requestCode = RequestCodes.next();
							// The local name shadows the field on purpose, holding the playlist as
							// it was when the menu item was chosen.
							Playlist playlist = this.playlist;
							String source = selectedItem.title;

							Intent intent = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
							intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", Audio202878_PlaylistManager.getActionPrefix());
							if (source != null && !source.isEmpty()) {
								intent.putExtra("syvito.somaligabay.extra.TITLE", source);
							}
							Intent loadIntent = Audio202878_PlaylistManager.createLoadIntent(this, "Audio202878_playlist.json");
							intent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									cacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("syvito.somaligabay.extra.FROM_URI", selectedItem.uri);
									intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
									intent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio202878");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case CONTEXT_MENU_CANCEL_CACHE :
					if (playlist != null) {
						// Cancelling needs a bound cache service; there is no intent fallback as
						// there is for download and delete.
						if (cacheService != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								cacheService.cancelDownload(selectedItem.uri);
							}
						}
					}
					break;

				case CONTEXT_MENU_DELETE :
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							if (cacheService != null) {
								cacheService.deleteFile(selectedItem.uri);
							} else {
								Intent deleteIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("syvito.somaligabay.extra.FROM_URI", selectedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				case CONTEXT_MENU_FROM_CACHE :
					// Playing from the cache goes through the same path as tapping the row.
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio202878");
					break;

				case CONTEXT_MENU_AUTOPLAY :
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio202878");
					break;

				case CONTEXT_MENU_PAUSE :
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the chosen row is the current track of the
						// playlist the service is playing.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_MENU_STOP :
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				case CONTEXT_MENU_RESET :
					if (audioService != null && playlist != null) {
						// For the current track, the player seeks to 0 and the cache progress is
						// zeroed when the cache service is bound. For any other track, only the
						// cache progress is zeroed, and only with a bound cache service. The rows
						// are redrawn only when something was reset.
						boolean reset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if(cacheService != null) {
								cacheService.setProgress2(playlist.getUri(index), 0);
							}
							reset = true;
						} else if(cacheService != null) {
							cacheService.setProgress2(playlist.getUri(index), 0);
							reset = true;
						}
						if(reset) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				default :
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The request is stored first so the asynchronous paths can finish it. With the permission
	 * already granted, the ringtone is set at once and the request cleared. Otherwise a rationale
	 * dialog may come first, and the permission request uses the context-menu id as its request
	 * code so onRequestPermissionsResult can choose the ringtone type.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingPermissionType = requestCode;
		pendingPermissionAction = index;

		int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(permissionStatus == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case CONTEXT_MENU_SET_RINGTONE : {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case CONTEXT_MENU_SET_NOTIFICATION_SOUND : {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case CONTEXT_MENU_SET_ALARM_SOUND : {
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionAction = -1;
		} else {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE : {
										ActivityCompat.requestPermissions(Audio202878.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE :
									default: {
										pendingPermissionType = -1;
										pendingPermissionAction = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons use the same listener, which tells them apart by the `which` argument;
		// dismissing without a button runs the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, okListener)
				.setNegativeButton(android.R.string.no, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CONTEXT_MENU_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CONTEXT_MENU_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingPermissionType = -1;
		pendingPermissionAction = -1;
	}

	/**
	 * Agreeing opens the system screen for changing system settings for this package; its return
	 * arrives in onActivityResult under RESULT_WRITE_SETTINGS_PERMISSION.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		pendingPermissionType = requestCode;
		pendingPermissionAction = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE : {
								// Start Android's built-in permission request activity
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:syvito.somaligabay"));
								Audio202878.this.startActivityForResult(intent, RESULT_WRITE_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE :
							default: {
								pendingPermissionType = -1;
								pendingPermissionAction = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionAction = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Up to API 22 the write-settings permission is granted at install time, so only API 23
		// and later ask Settings.System.canWrite.
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			return true;
		}

		return Settings.System.canWrite(Audio202878.this);
	}

	/**
	 * Called by the info tasks' result callbacks. The pending markers are cleared at once, and the
	 * dialog work is posted to the main-thread handler, so it runs after the current callback
	 * returns.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		pendingTask = null;
		pendingItem = null;

		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_LOADING);

					// ShoutcastInfo.empty() is compared by reference, so only that exact shared
					// object means "no stream info". A non-empty song title is added below the
					// item title after a blank line, for example "Station", "", "Song".
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String nl = System.getProperty("line.separator");
						String description = shoutcastInfo.getSongTitle();

						if (description.length() > 0) {
							trackInfoTitle = item.title + nl + nl + description;
						} else {
							trackInfoTitle = item.title;
						}

						// status != 0 shows as online, 0 as offline. Each statistic goes on its
						// own line.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ nl
								+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
								+ nl
								+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
								+ nl
								+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
								+ nl
								+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, which hides their sections; the
					// description comes from the item and the dialog opens scrolled to the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	private boolean hasNewHtml(String url) {
		// False for a null url or for the value stored after the last failed stream lookup, so
		// such an item is not looked up again.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clearing showingTrackInfo on OK or cancel keeps a later
								// recreation from filling the dialog again or forcing a reload
								// with max age 0.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case DIALOG_LOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling acts only while a task is pending: the task is cancelled with
						// interruption, the markers are cleared and the dialog is discarded.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_LOADING);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// The title is always shown, with a fallback string. Each other section shows its
				// heading, divider and text only for a non-empty value, and all three are GONE
				// otherwise.
				if(showingTrackInfo && trackInfoView != null) {
					TextView tv;
					View heading;
					View line;

					tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							tv.setText(trackInfoTitle);
						} else {
							tv.setText(getString(R.string.track_has_no_title));
						}
					}

					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if(line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Scroll to saved position
							final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted because the new text is not laid out yet, and
							// scrolling before layout would be clamped to the old height.
							if(sv != null) {
								sv.post(new Runnable() {
									public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(heading != null) {
							heading.setVisibility(View.GONE);
						}
						if(line != null) {
							line.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case DIALOG_LOADING: {
				final AudioItem item = pendingItem;

				// Nothing to look up: close the loading dialog
				if (item == null) {
					if(handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_LOADING);
							}
						});
					}
					break;
				}

				// A live stream is looked up with StreamInfoTask unless its uri matches the last
				// failure, in which case the dialog opens at once with empty stream info. Only
				// error codes -3 and -1 record the failure.
				if (item.type.isLiveStream()) {
					if(hasNewHtml(item.uri)) {
						this.pendingItem = item;
						StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback() {
							@Override
							public void onResult(ShoutcastInfo result) {
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String html, int code) {
								if (code == -3 || code == -1) {
									lastBadHtml = html;
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingItem = item;

					TrackInfoListener callback = new Audio202878_TrackInfoListener(this, item);

					// An asset is opened through the AssetManager with the playlist folder
					// prepended. For example, folder "Audio202878/playlist_9" and uri "a.mp3" give
					// "Audio202878/playlist_9/a.mp3", while a null or empty folder uses the uri
					// unchanged.
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						pendingTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ex) {
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(Audio202878.this, getString(R.string.unable_to_find_asset_file, item.uri), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Any other item is fetched remotely from its uri, with the same listener
						// as the asset path.
						final RemoteInfoTask task = new RemoteInfoTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case RESULT_WRITE_SETTINGS_PERMISSION :
				// On return from the settings screen, permission is checked again. If it is now
				// granted and a request is still pending, the flow continues to the storage
				// permission; otherwise the request is dropped.
				if(canWriteSettings()) {
					if(pendingPermissionType != -1 && pendingPermissionAction != -1) {
						requestStoragePermission(pendingPermissionType, pendingPermissionAction);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionAction = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isCachedFileAvailable(String path) {
		// A bound cache service, a non-empty path and an existing file at the service's path for
		// it are all required.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	// Bring the new playlist in line with what the service is currently playing.
	private void onSetPlaylistInline(Playlist newPlaylist) {
		// Callers assign `playlist` before calling, so the equality test compares against the new
		// list. A differing service playlist that is not the same playlist is left untouched.
		// Otherwise the service's current item is found in the new list, by its index when that
		// still matches, else by item and then by uri, and becomes the new current index. The
		// service state is copied over, and the new list is handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Index -1, or a row that no longer holds the service's current item, means
					// the stored index cannot be trusted and the item must be searched for.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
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
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one, keeps
	 * the saved modes and is synced with the service. A missing file triggers an expansion, and
	 * errors stop the refresh animation when they concern expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, against the old list. A service with no
				// playlist counts as matching and no service counts as not matching, so the new
				// list is handed over only when the service had nothing or the same playlist.
				boolean sameAsServicePlaylist = audioService != null;
				if(audioService != null && audioService.getPlaylist() != null) {
					sameAsServicePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio202878_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					onSetPlaylistInline(playlist);

					bindPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved again after syncing, and savePlaylist also makes
					// it the manager's current playlist.
					savePlaylist();

					if (sameAsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			} else if ("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved file to load, the playlist is expanded from the resources instead.
				expandPlaylist();
			} else if ("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsServicePlaylist = audioService != null;
				if(audioService != null && audioService.getPlaylist() != null) {
					sameAsServicePlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio202878_PlaylistManager.getCurrentPlaylist();

				// The same sync as for a loaded playlist but without saving, since the expand
				// request already asked the manager to save. The animation stops whether or not a
				// playlist arrived.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					onSetPlaylistInline(playlist);

					bindPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (sameAsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("syvito.somaligabay.Audio202878.PlaylistManager.broadcast.ERROR".equals(action)) {
				String current = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
				if (current != null) {
					// The status extra must be a PlaylistStatus name, since valueOf throws for
					// anything else; only ERROR_EXPANDING stops the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(current);

					switch (status) {
						case ERROR_SAVING: {
							break;
						}

						case ERROR_LOADING: {
							break;
						}

						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about any other playlist are ignored, so another screen's playback never
			// drives this panel.
			final boolean isSamePlaylist = isPlayingThisPlaylist();
			if(!isSamePlaylist) {
				return;
			}

			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				int playerType = intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState name, since valueOf throws for anything
				// else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					case Preparing : {
						if (audioService != null) {
							// Preparing shows the new title and the pause button and resets
							// progress to 0:00 before the track actually starts.
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					}
					case Playing : {
						// A full refresh restarts the seek-bar updater, because the updater stops
						// re-posting while the service is not playing.
						refreshPlaybackUi();

						updatePlayButtons(true);
						stopBlink();
						break;
					}
					case Paused : {
						updatePlayButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;
					}
					case Stopped : {
						// The seek bar is looked up again because onStop drops the cached
						// reference.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();

						// On stop the title is blanked unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							String description = "";
							setTrackTitle(description);
						}
						break;
					}
					default : {
						break;
					}
				}

				// Every state change redraws the rows so their playing or paused marks follow the
				// service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string. While the service is stopped, new text is
				// replaced by an empty title unless no_track is already displayed, so a stopped
				// player keeps its blank title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
				// A service error message takes the place of the track title.
				String errorMessage = intent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");

				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist and playback state off the main thread and
	 * returns whether any entry changed; onPostExecute then redraws the list unless cancelled.
	 * `activity` has to be set before execute, because doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio202878 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean modified = false;

			if(playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
				return modified;
			}

			// NetworkState.isCacheAllowed decides whether downloaded files are kept, and
			// NetworkState.isAvailable decides whether queued items may start downloading.
			boolean cacheMobileNetworks = NetworkState.isCacheAllowed();
			boolean downloadMobileNetworks = NetworkState.isAvailable();

			if (activity.audioService != null) {
				boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// With a bound service, the current item is the service's item only when it plays
				// this playlist; otherwise AudioItem.empty() stands in for it.
				AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				int n = activity.playlist.size();

				// The loop checks isCancelled on each pass so onStop's cancel ends it early.
				for(int i = 0; i < n && !isCancelled(); i++) {
					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem == null) {
						continue;
					}

					String url = playlistItem.uri;
					boolean isCurrentItem = playlistItem.isSameTrack(currentItem);

					if(activity.cacheService.hasEntry(url)) {
						CacheItem cacheItem = activity.cacheService.getItem(url);

						// A retained entry keeps retain only while caching is allowed and its file
						// exists. A downloaded entry that is not retained becomes retained under
						// the same test, or goes back to NONE.
						if(cacheItem.retain) {
							if(!(cacheMobileNetworks && activity.isCachedFileAvailable(cacheItem.fileName))) {
								activity.cacheService.setRetain(url, false);
								modified = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (cacheMobileNetworks && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setRetain(url, true);
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							modified = true;
						}

						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued entries start downloading when the network allows and the item is
						// downloadable and not live. Playing or streaming marks on anything other
						// than the current track of this playlist become STOPPED.
						if(downloadMobileNetworks && cacheState == CacheItem.CacheState.QUEUED) {
							if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
								activity.cacheService.download(playlistItem.uri);
							}
						} else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentItem)) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
							modified = true;
						}
					}

					// The current track's entry reflects the service: STREAMING or PLAYING while
					// playing, PAUSED while paused. Any other state skips the modified flag for
					// this row.
					if(isSamePlaylist && isCurrentItem) {
						if(activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
						} else if(activity.audioService.isPaused()) {
							activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
						} else {
							continue;
						}
						modified = true;
					}
				}
			} else {
				// Without a service only the retain and downloaded rules run; entries that need no
				// change are skipped with continue.
				int n = activity.playlist.size();

				for(int i = 0; i < n && !isCancelled(); i++) {
					AudioItem playlistItem = activity.playlist.getItem(i);
					if(playlistItem == null) {
						continue;
					}

					String url = playlistItem.uri;
					if(activity.cacheService.hasEntry(url)) {
						CacheItem cacheItem = activity.cacheService.getItem(url);

						if(cacheItem.retain) {
							if(cacheMobileNetworks && activity.isCachedFileAvailable(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setRetain(url, false);
						} else {
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (cacheMobileNetworks && activity.isCachedFileAvailable(cacheItem.fileName)) {
								activity.cacheService.setRetain(url, true);
							} else {
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
						}
						modified = true;
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean modified = (Boolean)result;
			if(isCancelled() || !modified) {
				return;
			}

			if(activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	// Handle setting a song as a ringtone/notification/alarm tone.
	private void setAsRingtone(int index, int ringtoneType) {
		// The checks come in order: external storage mounted, a playlist, a valid index, not a
		// live stream, and, for a ringtone only, a phone service. SetRingtoneService then receives
		// the item, folder and type, and reports back through the SetRingtoneReceiver broadcasts.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else {
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE says no.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String ringtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types have names; any other value throws, and every
		// caller here passes one of the three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE :
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION :
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM :
				return getString(R.string.alarm_sound);

			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	// Check if external storage is in a state that is ready to
	// be used by operations that use external storage.
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, year)" from whatever parts are non-empty, then adds the
	 * shareable uri after a space. For example, title "Song", artist "A" and year "2001" give
	 * "Song (A, 2001)". An item with no title falls back to its uri. The result always goes
	 * through the listening_to format, even when the text is empty.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveArtist || haveAlbum || haveYear) {
					String details = title + " (";
					if (haveArtist) {
						details += artist;
						if (haveAlbum) {
							details += ", " + album;
						}
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveAlbum) {
						details += album;
						if (haveYear) {
							details += ", " + year;
						}
					} else if (haveYear) {
						details += year;
					}
					details += ")";

					title = details;
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				text = title;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				// Play hands the local playlist to the service and plays its current index, or 0
				// without a playlist, then logs the play.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio202878");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it plays this playlist. Otherwise they
				// only move the local index and redraw, and with no playlist at all they show an
				// error toast.
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if(playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press advances one step in the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF and
				// shows a toast naming the new mode.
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
					default:
						break;
				}
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered in startProgressWhenReady and
		// onCreateOptionsMenu starts the animation once the item exists.
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@SuppressWarnings("ConstantConditions")
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if(audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is rewritten only when the cached view was dropped, which
					// playTrackAt does on purpose, or when no real title is shown, so an error
					// message already on screen is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// getCurrentPosition and getDuration give -1 when unknown; both then show 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// The one-second updater is started only while playing; it stops itself when
					// playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each refresh. Only user drags seek, and only while
				// the service plays this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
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

				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				String description = getString(R.string.no_track);
				setTrackTitle(description);
				stopBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a saved file older than
		// the given max age is treated as not loaded.
		Intent intent = new Intent("syvito.somaligabay.Audio202878.PlaylistManager.action.LOAD", null, this, Audio202878_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio202878_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio202878.PlaylistManager.action.SAVE", null, this, Audio202878_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio202878_playlist.json");
		// The manager reads the playlist from its static holder, so this must be set before the
		// SAVE intent is started.
		Audio202878_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only when the service reports playing and is playing this playlist; exactly
		// one of play and pause is visible afterwards.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// SHUFFLE keeps the current drawable and takes the primary tint; every other mode
				// resets the drawable and takes the secondary tint.
				case SHUFFLE:
					shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				// ONE_TRACK swaps to the repeat-one drawable. Both active modes end with the
				// primary tint, and OFF or an unknown mode gets the secondary tint.
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is reused, so rapid indicator presses replace its text instead of queuing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is set even when the view cannot be found, so saved state and the no_track
		// comparisons still see the latest text.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void stopBlink() {
		// Acts only once the time label has been found; it is forced back to visible so a blink
		// cannot leave it hidden.
		if (blinkHelper != null && timeCurrent != null) {
			blinkHelper.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
}
