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
import android.graphics.Color;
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

public class Audio48811 extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppId, and it is later used to
	 * look up the app name for share text.
	 */
	int themeId = -1;
	private LocalBroadcastManager broadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver serviceReceiver;
	
	private CacheSyncTask cacheSyncTask;

	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects; checked before
	 * unbinding so unbindService is not called twice.
	 */
	private boolean serviceBound = false;

	private AudioCacheService audioCacheService;
	private MetadataLoader cacheListener;
	/**
	 * Set only by cacheConnection; audioCacheService may still be null when this is false, so
	 * callers test audioCacheService itself.
	 */
	private boolean cacheServiceBound;

	private static boolean enabledFlag = true;
	/**
	 * Static, so one checker is shared by all instances of this screen; isParentReachable
	 * delegates to it.
	 */
	private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Holds the context-menu action waiting on a permission (1 ringtone, 2 notification sound, 3
	 * alarm); pendingPermissionType holds the playlist position despite its name. Both return to
	 * -1 when the flow ends, is refused or is dismissed.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionType = -1;
	
	private int toolbarColor;
    /**
     * Default is white with an alpha of 0xDF; applyToolbarColors replaces it with a theme or
     * swatch colour and it tints the main controls and active mode icons.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; derived from
     * accentColor in applyToolbarColors.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * These flags gate both the context-menu entries and the matching branches in
     * onContextItemSelected, so an action appears and runs only when its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareOptionEnabled = false;

	/**
	 * True while the track-info dialog (id 2) should be shown; saved across recreation and cleared
	 * by the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, captured in onSaveInstanceState and re-applied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	
	/**
	 * These strings fill the track-info dialog; loadTrackInfo sets title, stream status and
	 * description and blanks artist, album and year, and all of them are saved in the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched; non-null while the progress dialog (id 3) is working
	 * and parcelled into the saved state so a fetch resumes after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile so a write from the stream-info error callback is seen by the UI thread;
	 * hasNewStatusText compares a stream URI against it before fetching again.
	 */
	volatile String lastBadHtml;
	/**
	 * Stops a second bindService call while a bind is outstanding; cleared with serviceBound in
	 * onStop so the next onStart binds again.
	 */
	private boolean bindingRequested = false;
	
	/**
	 * Last text put into the title view by setTrackTitle; saved and restored so the title survives
	 * recreation, and compared with the no_track string to decide when the title may be replaced.
	 */
	private String statusText;
	/**
	 * True when the track arrays need expanding by the manager service; it switches onStop to
	 * saving, onRestart to reloading, and keeps the refresh action.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit auto-play track is set, track 0 is played once both the playlist
	 * and the service are ready; onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	
	private Playlist playlist;
	
	private boolean wasRetained;
	
	protected RecyclerView recyclerView;	
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is reused so quick successive messages replace each other instead of queueing.
	 */
	private Toast toast = null;
	
	/**
	 * Toggles the current-time label while playback is paused; started and stopped by
	 * startBlinking and stopBlinking.
	 */
	private Blinker blinker;
	
	/**
	 * Null before the menu is built or when the refresh item was removed; progressAnimating
	 * remembers a spinner request made while it was null so onCreateOptionsMenu can start it
	 * later.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressAnimating;
	private boolean needRefreshAction;
	
	/**
	 * Returns "audio_event": "Audio" lower-cased to "audio" with "_event" appended.
	 */
	private static String buildEventName() {
        String baseString = "Audio";
        baseString = baseString.toLowerCase();
        baseString = baseString + "_event";
        return baseString;
    }
	
	private boolean blinkVisible = false;
	
	/**
	 * Display rotation captured in onCreate; -1 if no default display was available.
	 */
	private int rotation = -1;
	
	/**
	 * Created with the constructing thread's looper, which for an activity is the main thread, so
	 * runnables posted to it touch views safely.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Index from the AutoPlayTrack extra, -1 for none; consumed once by refreshPlaylistView or
	 * onServiceConnected, whichever finds both playlist and service first.
	 */
	private int autoPlayTrack = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
		
	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether a parent screen can be reached, passing "material" as
		// its key.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent class names come from a string-array resource rather than code.
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio48811_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: controls are inflated and listeners wired before the list and
		// playlist are set up, and colours are applied last once all views exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Each tick applies blinkVisible and then flips it; it starts false, so the first tick
		// hides the time, the next shows it, and so on.
		blinker = new Blinker(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

		setToolbarTitle(R.string.Audio48811_activity_title);

		// The playback controls live in a ViewStub; with NO_ID the inflated root keeps the id from
		// its own layout, which onToolbarSwatchReady looks up as music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached, and all controls route their clicks to
		// onClick through this activity.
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);

		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout is expected to contain the recycler; its adapter is created later in
		// refreshPlaylistView once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = AppInfo.getAppId(this);
		}

		boolean needToLoadPlaylist;

		// On recreation, restore dialog and title state; needToLoadPlaylist is true when a
		// track-info fetch was running, which changes the age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			needToLoadPlaylist = pendingTrackItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts the saved title back before the service reconnects, so the bar does not flash
			// the empty state.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			needToLoadPlaylist = false;
		}

		Intent intent = getIntent();

		// AutoPlayTrack is read only on a fresh launch, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, choose a path: expandable playlists are loaded from the saved
		// JSON file asynchronously, others are built here from resources.
		if (!Audio48811_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio48811_track_types, R.array.Audio48811_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000 (one day)
				// normally, 0 when a track-info dialog or fetch is being restored.
				long c = (showingTrackInfo || needToLoadPlaylist ? 0L : 24L * 60L * 60L * 1000L);
				loadPlaylist(c);
			} else {
				// Builds the playlist synchronously; the id is the class name so isSamePlaylist
				// can match it against the playlist the service already holds.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio48811/playlist_8";
				expander = expander.fromResources(this, R.array.Audio48811_track_files, R.array.Audio48811_track_titles, R.array.Audio48811_track_descriptions, R.array.Audio48811_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}			
		} else {
			// The manager is already busy, so its broadcast will deliver the playlist; on a fresh
			// launch only decide whether the refresh action is needed.
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio48811_track_types, R.array.Audio48811_track_files);
			}

			// An expansion already in progress keeps its spinner; startRefreshAnimation defers it
			// until the menu exists.
			if (Audio48811_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();

		if (display != null) {
			rotation = display.getRotation();
		}

		// White acts as the signal to take colours from the toolbar theme instead of a swatch.
		applyToolbarColors(Color.WHITE);
	}

	/**
	 * With the white signal, accentColor becomes the toolbar theme's primary colour if that theme
	 * attribute resolves, else keeps its current value; any other colour is used as is. tintColor
	 * is then the theme's secondary colour derived from accentColor, or accentColor itself when no
	 * theme resolves.
	 */
	private void applyToolbarColors(int swatchColor) {
        if (swatchColor == Color.WHITE) {
            int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (resid != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            accentColor = swatchColor;
        }

        tintColor = accentColor;
        int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (resid != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid), accentColor);
        }

        // Play, pause, previous, next and the time and title texts take accentColor; the shuffle
        // and repeat indicators take tintColor until updateShuffleIcon or updateRepeatIcon
        // recolour them.
        ImageView imageview = (ImageView) findViewById(R.id.play);

        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.pause);

        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textview;
        textview = (TextView) findViewById(R.id.track_title);

        if (textview != null) {
            textview.setTextColor(accentColor);
        }

        textview = (TextView) findViewById(R.id.time_current);

        if (textview != null) {
            textview.setTextColor(accentColor);
        }

        imageview = (ImageView) findViewById(R.id.prev);

        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.next);

        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageview != null) {
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageview = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageview != null) {
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textview = (TextView) findViewById(R.id.time_total);

        if (textview != null) {
            textview.setTextColor(accentColor);
        }
	}

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != Color.WHITE) {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextColor);
    }

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent i = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the bind intent; the same value is used for every play
			// request from this screen.
			i.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}		

		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.ERROR");
			// All three receivers go through LocalBroadcastManager, so they receive only
			// broadcasts sent inside this app's process.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();

			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}	

		// Draws the controls from whatever is known now; the service may not be connected yet, in
		// which case the empty state is shown until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio48811_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxAge = 24L * 60L * 60L * 1000L;
				loadPlaylist(maxAge);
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
		saveListPosition();
		wasRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio48811_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared after unbinding so the next onStart binds afresh.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again when the screen returns.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		wasRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager an empty playlist carrying the stored modes and this screen's id, then
	 * sends EXPAND with the resource ids and file name and asks it to save afterwards. The result
	 * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner started here is stopped there.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio48811.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio48811_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio48811/playlist_8";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio48811_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio48811_track_files);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio48811_track_titles);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio48811_track_descriptions);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio48811_track_types);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48811_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and otherwise swaps its playlist, then restores the
	 * scroll position. A pending auto-play runs only when the service is connected; it plays if
	 * the service is stopped, or is paused on a different playlist. For example, a service paused
	 * on this same playlist is left alone, and the request is still consumed.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48811);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}	

		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());

						if (audioService.isStopped() || audioService.isPaused() && !playlistIsActive) {
							playTrack(0);
						}

						autoPlayPending = false;
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio48811");
	}

	/**
	 * Marks the position as current in the local playlist, then takes the item from the adapter
	 * and stops if there is none. With a connected service it hands over the playlist, resets
	 * start position and auto-resume, and sends a play intent with the index. If the bind was
	 * lost, the same intent is used to bind again; otherwise the controls are refreshed now.
	 */
	private void playTrack(int adapterPosition) {
		final AudioItem item;
		PlaylistAdapter adapter;

		if (playlist != null) {
			playlist.setCurrentIndex(adapterPosition);
		}

		adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(adapterPosition);
		} else {
			item = null;
		}

		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent i = new Intent(audioService.getPlayAction(), null, Audio48811.this, audioService.getClass());
			i.putExtra("syvito.somaligabay.extra.TRACK_INDEX", adapterPosition);
			startService(i);

			// Clearing the cached title view makes refreshPlaybackUi treat the title as stale and
			// take the service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				bindingRequested = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * One preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, and stores the
	 * mode name with a synchronous commit so a following read sees it; a null or empty message
	 * shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null) {
			if (statusMessage.length() > 0) {
				showToast(statusMessage);
			}
		}
	}

	/**
	 * Shuffles the local playlist first; the service's playlist is shuffled only when its order
	 * differs from the local one, so two matching orders are not shuffled twice. The mode name is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String statusMessage) {
		Playlist audioServicePlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				} else {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null) {
			if (statusMessage.length() > 0) {
				showToast(statusMessage);
			}
		}
	}

	/**
	 * The stored preference wins; because the stored value defaults to OFF, the playlist and
	 * service fallbacks are reached only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;
		mode = loadSavedRepeatMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		mode = loadSavedShuffleMode();

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(value);
		}

		return result;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(value);
		} 

		return result;
	}

	/**
	 * Uses the activity's own private preferences, not the shared file from getPrefs; a missing
	 * key scrolls to row 0.
	 */
	private void restoreListPosition() {
		int listIndex = 0;
		SharedPreferences preferences = getPreferences(0);

		if (preferences != null) {
			listIndex = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * in a very short list area, so 0 is stored instead. The playlist's player state and current
	 * index are stored alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int first = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (first == -1) {
				first = 0;
			}

			SharedPreferences preferences = getPreferences(0);

			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt("listIndex", first);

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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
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

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressAnimating) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu submenu;
		item = menu.findItem(R.id.shuffle_mode);

		if (item != null) {
			submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = R.id.shuffle_mode_off;

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				} else {
					resId = R.id.shuffle_mode_on;
				}

				item = submenu.findItem(resId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null) {
			submenu = item.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = submenu.findItem(resId);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// Saves the scroll position first so the list returns to the same place when the
			// expanded playlist is shown.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();

	            buildEventName();
	            getActivityTitleForAnalytics();
	            Analytics.logEvent("Audio", "Refresh", "Audio48811");

	            handled = true;
				break;
			}
			case R.id.share: {
				// pending stays true only when there is no service or it has no track; then the
				// local playlist's current item is shared instead.
				boolean pending = true;
				String listeningTo = "";

				if (audioService != null) {
					if (audioService.hasTrack()) {
						pending = false;
						// Example: now-playing text "Song" with a shareable item URI gives the
						// listening_to text for "Song", a space, then the URI; a text equal to
						// no_track is not used.
						String nowPlayingText = audioService.getNowPlayingText();

						if (nowPlayingText != null) {
							if (nowPlayingText.length() > 0) {
								if (!nowPlayingText.equals(getString(R.string.no_track))) {
									listeningTo = getString(R.string.listening_to, nowPlayingText);
								}
							}
						}

						AudioItem item1 = audioService.getCurrentItem();

						if (item1 != null) {
							if (item1.hasShareableUri()) {
								if (listeningTo.length() > 0) {
									listeningTo = listeningTo + " ";
								}

								listeningTo = listeningTo + item1.uri;
							}
						}
					}
				}

				if (pending) {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							AudioItem currentTrack = playlist.getCurrentItem();
							listeningTo = buildShareText(currentTrack);
						}
					}
				}

				// When nothing could be built, the app's name is shared in its place.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				handled = true;

				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(Audio48811.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service is connected, a local playlist exists and the service holds the
	 * same playlist; most UI updates are gated on it.
	 */
	private boolean isCurrentPlaylistActive() {
		if (audioService == null) return false;
		if (playlist == null) return false;
		Playlist serviceList = audioService.getPlaylist();
		return playlist.isSamePlaylist(serviceList);
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null) return;
		if (!playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			if (hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem selectedItem;

		// Each action reads the position from the item id, so positions are indexes into the local
		// playlist.
		final int position = item.getItemId();

		// The item id carries the playlist position and the group id carries the action, as set up
		// in onCreateContextMenu. An id of -1 is left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Ringtone, notification and alarm follow one chain: settings write access first (via
			// the system screen, returning as request 50), then storage permission, then
			// setAsRingtone.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}

				break;
			}

			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}

				break;
			}

			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}

				break;
			}

			case 4: {
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						selectedItem = playlist.getItem(position);

						if (selectedItem != null) {
							String listeningTo = buildShareText(selectedItem);

							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			}	

			// Storing the item and showing dialog 3 is enough to start the fetch, because
			// onPrepareDialog launches the metadata task.
			case 6: {
				if (playlist != null) {
					selectedItem = playlist.getItem(position);

					if (selectedItem != null) {
						pendingTrackItem = selectedItem;
						showDialog(3);
					}
				}

				break;
			}			

			case 15:
				playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48811");
				break;

			case 14:
				playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Play", "Audio48811");
				break;

			// Pause and stop act only when this playlist is the service's and the position is its
			// current track, so another track's menu cannot stop playback.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startIntent);
					}
				}

				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}

				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem model = playlist.getItem(position);

					if (model != null) {
						audioCacheService.cancelDownload(model.uri);
					}
				}

				break;

			// Downloads the file and plays it afterwards: the play request is wrapped in a
			// PendingIntent and handed to the cache service, together with a PendingIntent that
			// reloads this playlist's file. Live streams and non-downloadable items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem model = playlist.getItem(position);

					if (model != null && model.isDownloadable()) {
						if (!model.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist specifiedPlaylist = playlist;
							String trackTitle = model.title;
							final boolean preferErrorBroadcast = false;

							final Intent i = new Intent("syvito.somaligabay.audio.action.PLAY", null, this, AudioService.class);
							i.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
							i.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

							if (specifiedPlaylist != null) {
								String pid = specifiedPlaylist.id;
								i.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", pid);
							}

							String playlistManagerPrefix = Audio48811_PlaylistManager.getActionPrefix();
							i.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);

							if (trackTitle != null) {
								if (!trackTitle.isEmpty()) {
									i.putExtra("syvito.somaligabay.extra.TITLE", trackTitle);
								}
							}

							final Intent loadPLR = Audio48811_PlaylistManager.createLoadIntent(this, "Audio48811_playlist.json");
							// A fresh request code keeps each PendingIntent apart, since extras
							// are not part of PendingIntent matching and a match with flags 0
							// returns the existing one with its old extras.
							int rc = RequestCodes.next();
							PendingIntent pi = PendingIntent.getService(this, rc, loadPLR, 0);
							i.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT", pi);

							PendingIntent audioPendingIntent = PendingIntent.getService(this, requestCode, i, 0);

							if (audioPendingIntent != null) {
								// Without a bound cache service, the same request is sent as a
								// DOWNLOAD intent to start it.
								if (audioCacheService != null) {
									audioCacheService.downloadFile(model.uri, preferErrorBroadcast, true, audioPendingIntent);
								} else {
									Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", model.uri);
									cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
									cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", audioPendingIntent);
									startService(cacheIntent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Audio", "Play", "Audio48811");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				break;

			case 12:
				if (playlist != null) {
					AudioItem model = playlist.getItem(position);

					if (model != null && model.isDownloadable()) {
						if (!model.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(model.uri);
							} else {
								Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", model.uri);
								cacheIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}

				break;

			// Resets saved progress to 0: if the track is the one playing it also seeks to 0;
			// otherwise the change needs a cache service. The list is redrawn only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null) {
					int progress = 0;
					boolean changed = false;

					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), progress);
						}

						changed = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), progress);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;

			case 19:
				if (playlist != null) {
					AudioItem model = playlist.getItem(position);

					if (model != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(model.uri);
						} else {
							Intent cacheIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("syvito.somaligabay.extra.FROM_URI", model.uri);
							startService(cacheIntent);
						}
					}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}	

		return true;
	}

	/**
	 * Records the pending action and position, then checks storage permission. If it is missing,
	 * the request code is the action number, so onRequestPermissionsResult knows which action to
	 * finish. If granted, it maps action 1, 2, 3 to ringtone type 1, 2, 4, the values
	 * getRingtoneTypeName names.
	 */
	private void requestStoragePermission(int action, int position) {
		pendingPermissionRequest = action;
		pendingPermissionType = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	String rationale = getString(R.string.file_save_permission_request);
            	showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface di, int which) {
            			switch (which) {
            				case DialogInterface.BUTTON_POSITIVE: {
            					// Uses the stored field, not the parameter, since this runs later
            					// when the dialog button is pressed.
            					ActivityCompat.requestPermissions(Audio48811.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
            					break;
            				}

            				case DialogInterface.BUTTON_NEGATIVE: {
            					pendingPermissionRequest = -1;
            					pendingPermissionType = -1;
            					break;
            				}

            				default: {
            					pendingPermissionRequest = -1;
            					pendingPermissionType = -1;
            				}
            			}
            		}
            	}, new DialogInterface.OnCancelListener() {
            		@Override
            		public void onCancel(DialogInterface di) {
            			pendingPermissionRequest = -1;
            			pendingPermissionType = -1;
            		}
            	});
            } else {
            	ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action); 
            }
		} else {
			switch (action) {
				case 1: {
					setAsRingtone(position, 1);
					break;
				}

				case 2: {
					setAsRingtone(position, 2);
					break;
				}

				case 3: {
					setAsRingtone(position, 4);
					break;
				}
			}

			// The action was done at once, so nothing stays pending.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
		}
	}

    /**
     * One listener serves both buttons and tells them apart by which; cancelling the dialog goes
     * to the separate cancel listener.
     */
    private void showPermissionRationale(String rationale,
    	DialogInterface.OnClickListener listener,
    	DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, 1);
				}

				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, 2);
				}

				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionType, 4);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	/**
	 * The positive button opens the system screen that grants write-settings access to this
	 * package, with request code 50 so onActivityResult can resume the action.
	 */
	private void requestWriteSettingsPermission(int action, int position) {
		pendingPermissionRequest = action;
		pendingPermissionType = position;
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionRationale(rationale, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE: {
            			pendingPermissionRequest = -1;
            			pendingPermissionType = -1;
            			break;
					}

					default: {
            			pendingPermissionRequest = -1;
            			pendingPermissionType = -1;
            			break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				pendingPermissionRequest = -1;
            	pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Before Android 6.0 (API 23) the access is granted at install, so true is returned; from then
	 * on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

		return canWriteSettings;
	}

	/**
	 * Called when a metadata fetch finishes; it clears the task state at once, then posts to the
	 * main thread to close the progress dialog, fill the fields and show the track-info dialog.
	 */
	void loadTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		metadataTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					StringBuilder statusBuilder;

					if (shoutcastInfo != null) {
						// Compared by identity with ShoutcastInfo.empty(), the value passed when
						// no fetch was made.
						if (shoutcastInfo != ShoutcastInfo.empty()) {
							String newLine = System.getProperty("line.separator");

							if (shoutcastInfo.getSongTitle().length() > 0) {
								// Example: item title "Radio" and song title "News" give "Radio",
								// two line separators, then "News".
								trackInfoTitle = item.title + newLine + newLine + shoutcastInfo.getSongTitle();
							} else {
								trackInfoTitle = item.title;
							}

							statusBuilder = new StringBuilder();
							// A non-zero status shows as online.
							statusBuilder.append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
							statusBuilder.append(newLine);
							statusBuilder.append(getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners));
							statusBuilder.append(newLine);
							statusBuilder.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners));
							statusBuilder.append(newLine);
							statusBuilder.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners));
							statusBuilder.append(newLine);
							statusBuilder.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate));
							trackInfoShoutcast = statusBuilder.toString();
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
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
					showDialog(2);

					hasNewStatusText(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null text that differs from lastBadHtml; null returns false.
	 */
	private boolean hasNewStatusText(String currentText) {
		if (currentText != null) {
			if (!currentText.equals(lastBadHtml)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: {
				// The view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}

			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);

				// Cancelling the progress dialog stops the running fetch; with no task running the
				// cancel does nothing further.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (!showingTrackInfo) {
				return;
			}

			if (trackInfoView == null) {
				return;
			}

			TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

			if (text != null) {
				// An empty title falls back to the track_has_no_title string rather than hiding
				// the section.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					text.setText(trackInfoTitle);
				} else {
					text.setText(getString(R.string.track_has_no_title));
				}
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			text = (TextView) trackInfoView.findViewById(R.id.artist_text);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView) trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView) trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (line != null) {
					line.setVisibility(View.GONE);
				}

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			text = (TextView) trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}

				if (text != null) {
					text.setText(trackInfoDescription);
					text.setVisibility(View.VISIBLE);

					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					if (scroll != null) {
						// Scrolling is posted so it runs after the dialog's layout, when the
						// scroll range is known.
						scroll.post(new Runnable() {
							public void run() {
								scroll.scrollTo(0, trackInfoScrollY);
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

				if (text != null) {
					text.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;

			// Nothing to fetch, so the dialog is closed on the next loop turn instead of inside
			// the prepare call.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {	
							removeDialog(3);
						}
					});
				}

				return;
			}

			// Live streams fetch stream status only when the URI differs from lastBadHtml;
			// otherwise empty info is shown at once.
			if (item.type.isLiveStream()) {
				if (hasNewStatusText(item.uri)) {
					pendingTrackItem = item;
					StreamInfoTask.ResultCallback streamListener = new StreamInfoTask.ResultCallback() {
						@Override
						public void onResult(ShoutcastInfo shoutcastInfo) {
							loadTrackInfo(item, shoutcastInfo);
						}

						@Override
						public void onError(String html, int code) {
							// Only error codes -3 and -1 store the returned html; other errors
							// leave lastBadHtml unchanged.
							if (code == -3 || code == -1) {
								lastBadHtml = html;
							}
						}
					};

					StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
					metadataTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
				} else {
					loadTrackInfo(item, ShoutcastInfo.empty());
				}

				return;
			}

			pendingTrackItem = item;
			TrackInfoListener listener = new Audio48811_TrackInfoListener(this, item);

			// Assets are opened through AssetManager under the playlist folder; folder
			// "Audio48811/playlist_8" and URI "a.mp3" give "Audio48811/playlist_8/a.mp3", and an
			// empty or missing folder uses the URI alone.
			if (item.isAsset()) {
				AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
				metadataTask = assetMetadataTask;

				try {
					String fromUri = item.uri;
					String mediaFolder = playlist != null ? playlist.folder : null;
					String filename = fromUri;

					if (mediaFolder != null) {
						if (!"".equals(mediaFolder)) {
							filename = mediaFolder + '/' + fromUri;
						}
					}

					AssetFileDescriptor fd = getAssets().openFd(filename);
					assetMetadataTask.execute(new AssetFileDescriptor[] {fd});
				} catch (IOException e) {
					// A failed open clears the fetch state and closes the progress dialog so it
					// does not spin forever.
					e.printStackTrace();
					metadataTask = null;
					pendingTrackItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(3);
							}
						});
					}
				}

				return;
			}

			// Anything neither live nor an asset is fetched by URI in the background.
			RemoteInfoTask remoteMetadataTask = new RemoteInfoTask(listener);
			metadataTask = remoteMetadataTask;
			remoteMetadataTask.execute(new String[] {item.uri});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
            	pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On connect, takes the service instance from the binder, refreshes the controls and starts
	 * blinking if it is paused on this playlist. A non-empty service playlist with the same
	 * identity replaces the local one, keeping the service's order and current track; an empty or
	 * missing one receives the local playlist. A different non-empty playlist is left in place.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null) {
				if (isCurrentPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();

					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(currentPlaylist)) {
							playlist = currentPlaylist;
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(currentPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}

					// A deferred auto-play runs here when the playlist existed before the service
					// connected.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
		}
	};

	/**
	 * On connect, selects the shared cache file and calls mergeAndDelete with this screen's own
	 * cache file name.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, android.os.IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio48811_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Every broadcast is ignored unless this screen's playlist is the one the service holds, so
	 * another screen's playback cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistActive()) {
				return;
			}

			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("syvito.somaligabay.extra.STATE");
				intent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Stopped:
						// Stopped resets progress and time, shows the play button and ends
						// blinking; the title is blanked unless it already reads no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						setPlayButtonsVisible(false);
						stopBlinking();

						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}

						break;

					// Preparing shows the service's now-playing text and the pause button and
					// resets progress to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						setPlayButtonsVisible(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						setPlayButtonsVisible(true);
						stopBlinking();
						break;

					case Paused:
						setPlayButtonsVisible(false);
						startBlinking();
						break;
				}

				// Rows are redrawn after any state change so each row's play indicator matches.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar is cached, which onStop clears.
				if (seekBar != null) {
					int position = intent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");

				// Null or empty text becomes no_track. Non-empty text arriving while stopped is
				// blanked unless the title already reads no_track; for example "Song" while
				// stopped with title "Old" gives "".
				if (text != null) {
					if (text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						}
					}
				} else {
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			} else if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {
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
		}
	}

	/**
	 * Registered in onStart for both ringtone outcomes, but takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies to load, expand and save requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean needToReconnect = true;

				// Reads as: no service, or the service holds some other playlist; in either case
				// the service is not re-pointed at the new playlist below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					needToReconnect = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through its static current-playlist slot, not in
				// the broadcast intent.
				Playlist specifiedPlaylist = Audio48811_PlaylistManager.getCurrentPlaylist();

				if (specifiedPlaylist != null) {
					playlist = specifiedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The freshly loaded playlist, with the stored modes applied, is written back
					// to the file.
					savePlaylist();

					if (needToReconnect) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isCurrentPlaylistActive()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								startBlinking();
							}
						}
					}
				}

				return;
			}

			// No saved file could be loaded, so the playlist is rebuilt from its sources.
			if ("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}

			// Same handling as a loaded playlist, minus the save, since the expansion request
			// asked the manager to save; the spinner is stopped afterwards.
			if ("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needToReconnect = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					needToReconnect = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist specifiedPlaylist = Audio48811_PlaylistManager.getCurrentPlaylist();

				if (specifiedPlaylist != null) {
					playlist = specifiedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (needToReconnect) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
				return;
			}

			if ("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}

			if ("syvito.somaligabay.Audio48811.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					// Only an expansion error stops the spinner; saving and loading errors are
					// ignored here.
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

				return;
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the current track when it is the same playlist.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Both callers assign the field playlist to newPlaylist first, so the isEqualTo check
		// compares the service's playlist with the new one. When they differ but share an
		// identity, the current track moves over: the service's index is used if it still points
		// at the playing item, else the item is searched in the new playlist by value and then by
		// URI.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();

			if (currentPlaylist != null) {

				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						// A playlist with another identity is not handed to the service at all.
						return;
					}

					int trackIndex = currentPlaylist.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);

							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Copies the service's playback state so the rows show the right state for the
				// adopted playlist.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The argument means "playing": true shows pause and hides play, but only when this playlist
	 * is active. For example, true while another screen's playlist plays still shows the play
	 * button.
	 */
	private void setPlayButtonsVisible(boolean visible) {
		if (visible) {
			if (isCurrentPlaylistActive()) {
				visible = true;
			} else {
				visible = false;
			}
		} else {
			visible = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);

			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}	

	/**
	 * Shuffle on keeps the current drawable and tints it with accentColor; sequential and any
	 * other mode restore the default drawable in tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}	
		}		
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the plain drawable, both ending tinted
	 * with accentColor; OFF and any other mode use tintColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(colorPrimary);
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Null or empty messages show nothing; a single toast is reused and its text replaced.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Records the text in statusText before any view exists, so a title set during onCreate is
	 * still saved.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Polls the service once a second while it plays and reschedules itself only while isPlaying
	 * is true, so polling ends when playback pauses or stops. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The seek bar is looked up afresh because onStop clears it. With this playlist active it is
	 * enabled and filled from the service and polling starts if playing; with another playlist or
	 * no service, every control returns to the empty no_track state.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null) {
				if (isCurrentPlaylistActive()) {
					seekBar.setEnabled(true);

					if (audioService.hasTrack()) {
						seekBar.setMax(audioService.getDuration());

						// The service's title replaces the current one only when no title view is
						// cached, no text is stored, or it reads no_track, so an error message
						// shown in the title is kept.
						if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						int seekPos = audioService.getCurrentPosition();

						if (seekPos != -1) {
							seekBar.setProgress(seekPos);
							setCurrentTime(TimeFormatter.format(seekPos));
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

						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressRunnable, 1000L);
						}
					} else {
						seekBar.setProgress(0);
					}

					// User drags seek the service only while this playlist is active; the time
					// label follows the thumb either way.
					seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isCurrentPlaylistActive()) {
										audioService.seekTo(progress);
									}

									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

					setPlayButtonsVisible(audioService.isPlaying());
				} else {
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					setPlayButtonsVisible(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));
					stopBlinking();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} 
				}
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonsVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Needs the time view cached; after stopping, the label is forced visible so a blink cannot
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}	

	/**
	 * With the refresh item present its action view is expanded as a spinner; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressAnimating = false;
		} else {
			progressAnimating = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressAnimating = false;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which triggers an
	 * expansion.
	 */
	private void loadPlaylist(final long maxAge) {
		Intent intent = new Intent("syvito.somaligabay.Audio48811.PlaylistManager.action.LOAD", null, this, Audio48811_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48811_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static slot, so it is set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("syvito.somaligabay.Audio48811.PlaylistManager.action.SAVE", null, this, Audio48811_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48811_playlist.json");
		Audio48811_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * False when the cache service is missing or the name is null or empty; otherwise the cached
	 * file must exist on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Reconciles cache entries with the playlist and playback on a background thread, checking
	 * isCancelled before each item. networkEnabled holds NetworkState.isCacheAllowed() and
	 * downloadEnabled holds NetworkState.isAvailable(). Retained entries lose retention when
	 * caching is off or their file is gone, downloaded entries gain retention or fall back to
	 * NONE, and queued entries download when possible.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
	        Audio48811 owner;

		@Override
		protected final Boolean doInBackground(Object... params) {
			boolean playlistUpdated = false;

			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean networkEnabled = NetworkState.isCacheAllowed();
				boolean downloadEnabled = NetworkState.isAvailable();

				if (owner.audioService != null) {
					// Outside the active playlist, currentItem is an empty item, so no row counts
					// as the current track.
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// Example: a retained entry whose file no longer exists while
								// caching is allowed gets retain set to false and marks the list
								// for redraw.
								if (cacheItem.retain) {
									if (!(networkEnabled && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setRetain(uri, false);
										playlistUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setRetain(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									playlistUpdated = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistUpdated = true;
								}
							}

							// The current track's marker mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped current track is
							// skipped and not counted as a change.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}

									owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}

								playlistUpdated = true;
							}
						}
					}
				} else {
					// Without a service only retention is reconciled; playback markers are left as
					// they are.
					int itemCount = owner.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);

						if (item != null) {
							String uri = item.uri;

							if (owner.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								if (cacheItem.retain) {
									if (networkEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}

									owner.audioCacheService.setRetain(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (networkEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setRetain(uri, true);
									} else {
										owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								playlistUpdated = true;
							}
						}
					}
				}
			}

			return playlistUpdated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean playlistUpdated) {
			boolean isCancelled = isCancelled();

			if (!isCancelled) {
				if (playlistUpdated) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
			}
		}
	}

	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as having phone service.
	 */
	private boolean hasPhoneService() {
		boolean phoneService = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			phoneService = true;
		}

		return phoneService;
	}

	/**
	 * Checks, in order: storage mounted, playlist present, valid position, not a live stream, then
	 * for ringtone type 1 a phone service. Passing these, it sends the item, folder and type to
	 * SetRingtoneService, whose outcome arrives at SetRingtoneReceiver.
	 */
	private void setAsRingtone(int adapterPosition, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(adapterPosition)) {
					item = playlist.getItem(adapterPosition);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						if (hasPhoneService() == false) {
							if (type == 1) {
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
								return;
							}
						}

						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
					} else {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers pass only 1, 2 or 4; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
	 * space and the URI if it is shareable. Without a title the URI is used alone, and the result
	 * is always passed through the listening_to string.
	 */
	private String buildShareText(AudioItem item2) {
        String listeningTo = "";

        if (item2 != null) {
            String trackTitle = item2.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item2.artist;
                String album = item2.album;
                String year = item2.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";

                    if (hasArtist) {
                        trackTitle = trackTitle + artist;

                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + album;

                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + year;
                    }

                    trackTitle = trackTitle + ")";
                }

                if (item2.hasShareableUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }

                    trackTitle = trackTitle + item2.uri;
                }

                listeningTo = trackTitle;
            } else {
                String uri = item2.uri;

                if (uri != null && uri.length() > 0) {
                    listeningTo = item2.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;

					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
					startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio48811");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistActive()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));					
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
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
