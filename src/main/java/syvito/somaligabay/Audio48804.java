/*
 * Runs a playlist screen for audio tracks. It builds the playlist from resources or has the
 * playlist manager service load or expand it, shows it in a RecyclerView, and sends play, pause,
 * seek, shuffle and repeat requests to a bound AudioService through intents and direct calls.
 * Playback state comes back as local broadcasts handled by AudioServiceReceiver, and
 * PlaylistManagerReceiver swaps in the playlists the manager loads or expands. onStart binds the
 * service and registers three receivers, and onStop unbinds and unregisters them. A track chosen
 * before the binding completes is held in autoPlayIndex and started in onServiceConnected or
 * refreshPlaylistView. Context menu actions set a track as a ringtone, notification or alarm sound
 * after permission checks, share it, or open a track-info dialog filled by background info tasks.
 */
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
 * Besides handling clicks on the transport buttons, the activity is both the item-click listener
 * and the context-menu listener that refreshPlaylistView hands to PlaylistAdapter, so row taps
 * arrive in onItemClick and row menus in onCreateContextMenu.
 */
public class Audio48804 extends AndromoActivity implements View.OnClickListener,
			PlaylistAdapter.ItemClickListener,
			PlaylistAdapter.ContextMenuListener
	{
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key material.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True while dialog 2 (track info) is showing. The dialog's OK and cancel listeners clear it.
	 * It is saved with the instance state, and a restored true value makes onCreate reload the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Track index to start once both the service and the playlist exist; -1 means none. A fresh
	 * launch fills it from the AutoPlayTrack extra, and onServiceConnected or refreshPlaylistView
	 * starts it and resets it to -1, whichever of them first runs with both present.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Binding callbacks for AudioService, created in onCreate and passed to bindService in onStart
	 * and playTrack and to unbindService in onStop.
	 */
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private LocalBroadcastManager broadcastManager;
	private Blinker blinker;

	/**
	 * serviceBinding is set just before bindService, so a second onStart before the connection
	 * arrives does not bind again; serviceBound turns true only in onServiceConnected, and onStop
	 * clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private boolean alarmAllowed = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareOptionAllowed = false;
	private boolean blinkVisible = false;
	/**
	 * Records a refresh-indicator request made while refreshMenuItem was still null.
	 * onCreateOptionsMenu starts the indicator once it finds the item, and the flag is saved
	 * across recreation.
	 */
	private boolean progressPending;
	/**
	 * True when the track resources hold entries that the playlist manager must expand. Such a
	 * playlist is read from the manager's JSON file instead of being built from resources, and
	 * onStop saves it back.
	 */
	private boolean playlistExpandable;
	private boolean configRetained;
	private boolean startPlaybackPending;
	private int lastRotation = -1;
	private Playlist playlist;
	private Runnable progressUpdater;
	/**
	 * Menu item whose action view is expanded while a refresh runs; null before the menu is
	 * created or when needRefresh removed the item.
	 */
	private MenuItem refreshMenuItem;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Argument to AppInfo.getAppName when share text would be empty; -1 until onCreate fills it
	 * from AppInfo.getAppId.
	 */
	int fallbackTitleRes = -1;

	private AudioCacheService cacheService;
	private AudioService audioService;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private MetadataLoader pendingLoad;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept apart from the view so it survives recreation and so
	 * updatePlaybackUi and the receivers can tell whether the no_track placeholder is showing.
	 */
	private String statusText;

	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its rows, and
	 * onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info text. It is saved with the instance state, reapplied by a
	 * posted scrollTo in onPrepareDialog, and reset to 0 whenever new track info is composed.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Response kept from the last stream-info error with code -3 or -1. Dialog 3 queries a live
	 * stream only when isNewBadHtml reports that the stream URI differs from this value.
	 */
	volatile String lastBadHtml;
	/**
	 * Background task fetching metadata for dialog 3. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Track whose info dialog 3 is fetching. It is saved as a Parcelable so the request survives
	 * recreation, and the result paths and onDestroy clear it.
	 */
	AudioItem pendingItem;

	/**
	 * Built on the thread that creates the activity, the main thread, so the runnables posted from
	 * info-task callbacks touch views and dialogs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Tint for play, pause, prev and next, the title and time texts, and shuffle or repeat icons
	 * when their mode is on; applyToolbarColors recomputes it.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and repeat icons when their mode is off; applyToolbarColors derives it from
	 * accentColor.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Dominant swatch color last applied to the controls background in onToolbarSwatchReady.
	 */
	private int swatchColor;


	@Override
	protected boolean getHandleCustomWindowColor() { return false; }


	@Override
	protected boolean isParentReachable()
		{
		return parentChecker.isReachable(this, "material");
		}


	@Override
	public String[] getParentClassNamesArray()
		{
		// Class names of the parent activities, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
		}


	@Override
	protected String getActivityTitleForAnalytics()
		{
		return getString(R.string.Audio48804_activity_title);
		}
	
	
	@Override
	protected String getActivityTypeForAnalytics()
		{
		return "Audio";
		}


	@Override
	protected boolean isDetailActivity()
		{
		return false;
		}


	@Override
	protected boolean isToolbarEnabled()
		{
		return true;
		}


	@Override
	protected void setContentView()
		{
		// Supplies the layout to the base class. recyclerView is used without null checks in
		// several methods, so audio_main must contain R.id.recycler.
		setContentView(R.layout.audio_main);
		}


	/**
	 * Builds the service connection, clock blinker and progress ticker, wires the buttons and
	 * list, restores saved state, then either builds the playlist from resources or asks the
	 * playlist manager to load it. Binding to the service waits for onStart.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the variables
		autoPlayIndex = -1;
		// On connect, the service's playlist is adopted when it is the same playlist, so its
		// current index shows; otherwise this screen's playlist is pushed to the service. Deferred
		// playback then starts here, because playTrack can only send its intent once audioService
		// is set.
		playerConnection = new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
				{
				ServiceBinder binder = (ServiceBinder)service;
				audioService = (AudioService)binder.serviceRef.get();
				serviceBound = true;

				// With the service reachable, the seek bar, buttons and title can show its real
				// state instead of the idle placeholders.
				updatePlaybackUi();

				// A service paused on this playlist restarts the blinking clock, which would
				// otherwise stay steady after a rebind.
				if (audioService != null && isCurrentPlaylistPlaying())
					{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
						if (blinker != null)
							blinker.start();
						}
					}

				// Update playlist to match service
				if (playlist != null && audioService != null)
					{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0)
						{
						if (playlist.isSamePlaylist(servicePlaylist))
							{
							// Use the service playlist's now-current index
							playlist = servicePlaylist;
							// startPosition = 0 and setAutoResume(false) go with every hand-over of a
							// playlist to the service in this class.
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							// recyclerView is used without a null check; onCreate sets it before
							// onStart can bind the service.
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								{
								adapter.setPlaylist(servicePlaylist);
								}
							}
						}
					else
						{
						// Use the "foreground" playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						}

					// Start deferred playback
					if (autoPlayIndex >= 0)
						{
						// A track from the launching intent takes priority over
						// startPlaybackPending; both are cleared so the track starts only once.
						playTrack(autoPlayIndex);
						autoPlayIndex = -1;
						startPlaybackPending = false;
						}
					else if (startPlaybackPending)
						{
						playTrack(0);
						startPlaybackPending = false;
						}
					}

				// getShuffleMode and getRepeatMode read the stored preference before the playlist
				// or service, so the icons show the user's saved choice.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				}


			@Override
			public void onServiceDisconnected(ComponentName className)
				{
				// Only the flag is cleared here; audioService keeps its reference until onDestroy
				// sets it to null.
				serviceBound = false;
				}
			};

		cacheConnection = new ServiceConnection()
			{
			@Override
			public void onServiceConnected(ComponentName className, IBinder service)
				{
				ServiceBinder binder = (ServiceBinder)service;
				cacheService = (AudioCacheService)binder.serviceRef.get();
				cacheBound = true;

				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndDelete("Audio48804_cache.dat");
				}


			@Override
			public void onServiceDisconnected(ComponentName className)
				{
				cacheBound = false;
				pendingLoad = null;
				}
			};

		// Each run flips the current-time label between visible and invisible using blinkVisible;
		// stopBlinking stops the blinker and leaves the label visible.
		blinker = new Blinker(new Runnable()
			{
			@Override
			public void run()
				{
				if (currentTimeView != null)
					{
					if (blinkVisible)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
					}
				}
			});

		// Ticker that moves the seek bar to the service's position and, while the service reports
		// playing, reposts itself on the seek bar after 1000 ms. It stops rescheduling once
		// playback stops, and does nothing once onStop has set seekBar to null.
		progressUpdater = new Runnable()
			{
			@Override
			public void run()
				{
				if (audioService == null)
					return;

				if (seekBar != null)
					{
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the label then falls back to
					// 0:00.
					if (pos != -1)
						{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
						}
					else
						{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
						}

					// If we're still playing, schedule the next tick
					if (audioService.isPlaying())
						{
						seekBar.postDelayed(progressUpdater, 1000);
						}
					}
				}
			};


		// Initialize the toolbar
		setToolbarTitle(R.string.Audio48804_activity_title);

		// Set up music controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub. With setInflatedId(View.NO_ID) the
		// inflated view keeps its own id, and the stub is hidden if inflation returned nothing.
		if (controlsStub != null)
			{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View view = controlsStub.inflate();
			if (view == null)
				{
				controlsStub.setVisibility(View.GONE);
				}
			}

		// Set up control button listeners
		if (playButton == null)
			{
			// Play and pause are looked up once and cached in fields, which setPlayPauseVisible
			// reuses and fills lazily if they are still null.
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			playButton.setOnClickListener(this);
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			pauseButton.setOnClickListener(this);
			}

		// Prev, next, shuffle and repeat also go to onClick, which tells them apart by view id; a
		// missing button is simply not wired.
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null)
			{
			b.setOnClickListener(this);
			}

		b = (ImageButton)findViewById(R.id.next);
		if (b != null)
			{
			b.setOnClickListener(this);
			}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null)
			{
			b.setOnClickListener(this);
			}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null)
			{
			b.setOnClickListener(this);
			}

		// Set up the playlist view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes cannot change its own size. The
		// adapter is attached later by refreshPlaylistView, once a playlist exists.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the fallback as unset, so the app id lookup runs only once per instance.
		if (fallbackTitleRes == -1)
			{
			fallbackTitleRes = AppInfo.getAppId(this);
			}

		// Restore the saved instance state
		boolean serviceNeeded = false;
		// Restores the info-dialog texts, the pending info item and the refresh flags. A showing
		// info dialog or a pending item sets serviceNeeded, which changes the max age of the
		// playlist load below.
		if (savedInstanceState != null)
			{
			// Get flag indicating whether track info is being shown
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo)
				{
				serviceNeeded = true;
				}

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get last item for which track info was requested
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				{
				serviceNeeded = true;
				}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				{
				// Puts the saved title back before the service has reported anything, so the title
				// does not flash the placeholder on rotation.
				setTrackTitle(statusText);
				}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}

		// Get the track to play from the intent
		Intent intent = getIntent();
		// Only a fresh launch reads the auto-play track; on recreation the same intent would
		// otherwise start the track again.
		if (intent != null && savedInstanceState == null)
			{
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
			}

		// Initialize the playlist
		startPlaybackPending = false;
		// While the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so none is built here. Otherwise the list comes either from the manager's
		// saved file or from the resource arrays.
		if (!Audio48804_PlaylistManager.isLoadingOrExpanding(this))
			{
			// Decided from the track-type and track-file arrays alone, before any file is read.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio48804_track_types, R.array.Audio48804_track_files);
			if (playlistExpandable)
				{
				// Load playlist from file if it has expandable URIs
				needRefresh = true;

				// Check if playlist is up-to-date
				long maxAge = 1000*60*60*24;	// one day
				// A showing info dialog or pending info request passes 0 instead of 86,400,000 ms
				// (1000 * 60 * 60 * 24, one day) as MAX_AGE_MILLISECS.
				if (showingTrackInfo || serviceNeeded)
					maxAge = 0;
				loadPlaylist(maxAge);
				}
			else
				{
				// Build the playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The folder is later prefixed to asset paths when dialog 3 opens an asset, and
				// passed to SetRingtoneService as AUDIO_FOLDER.
				builder.folder = "Audio48804/playlist_28";
				builder = builder.fromResources(this, R.array.Audio48804_track_files,
						R.array.Audio48804_track_titles, R.array.Audio48804_track_descriptions,
						R.array.Audio48804_track_types);
				// Shuffle and repeat come through getShuffleMode and getRepeatMode, so the built
				// list starts with the stored preferences.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				// Attaches the adapter and restores the list position; deferred playback waits,
				// because the service is normally not yet bound during onCreate.
				refreshPlaylistView();
				}
			}
		else
			{
			// Playlist manager is running
			if (savedInstanceState == null)
				{
				// Initialize UI data from resources, in case load/expand succeeds
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio48804_track_types, R.array.Audio48804_track_files);
				// Without saved state, the refresh item follows expandability; with saved state
				// the restored needRefresh is kept.
				needRefresh = playlistExpandable;
				}

			if (Audio48804_PlaylistManager.isExpanding(this))
				{
				// startRefreshAnimation sets progressPending when the menu is not built yet, so
				// onCreateOptionsMenu shows the indicator later.
				startRefreshAnimation();
				}
			}

		// Set up widgets
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into contentAdLayout here and again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			{
			lastRotation = display.getRotation();
			}

		// Apply theme customizations
		applyToolbarColors(0xFFFFFFFF);
		}


	// Method to apply toolbar colors based on background color
	private void applyToolbarColors(int backgroundColor)
		{
		// Apply background-color based color scheme
		if (backgroundColor == 0xFFFFFFFF)
			{
			// Back to theme defaults
			int attr = R.attr.toolbar_theme;
			// A background of exactly 0xFFFFFFFF selects the toolbar theme: the accent becomes the
			// theme's primary color, and stays unchanged if the theme attribute resolves to 0. Any
			// other background is used as the accent as it is.
			int styleResId = ThemeUtils.getThemeResId(this, attr);
			if (styleResId != 0)
				{
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleResId));
				}
			}
		else
			{
			accentColor = backgroundColor;
			}

		// inactiveColor starts equal to the accent and is replaced by the theme's secondary color
		// for that accent when a toolbar theme exists; without one, the off and on states of
		// shuffle and repeat look alike.
		inactiveColor = accentColor;
		int attr = R.attr.toolbar_theme;
		int styleResId = ThemeUtils.getThemeResId(this, attr);
		if (styleResId != 0)
			{
			Context themeId = ThemeUtils.getThemedContext(this, styleResId);
			inactiveColor = ThemeUtils.getSecondaryColor(themeId, accentColor);
			}

		// Each view is looked up by id and skipped if absent; shuffle and repeat get inactiveColor
		// here and are re-tinted by updateShuffleIcon and updateRepeatIcon when their mode is on.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			{
			trackTitle.setTextColor(accentColor);
			}

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			{
			timeCurrent.setTextColor(accentColor);
			}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView shufView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shufView != null)
			{
			shufView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			{
			timeTotal.setTextColor(accentColor);
			}
		}


	/**
	 * A dominant color of 0xFFFFFFFF leaves the controls background unchanged. The background
	 * color always goes through applyToolbarColors, where the same white value means theme
	 * defaults.
	 */
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int backgroundColor)
		{
		// Apply dominant color to controls background
		if (dominantColor != 0xFFFFFFFF)
			{
			swatchColor = dominantColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				{
				controls.setBackgroundColor(swatchColor);
				}
			}

		applyToolbarColors(backgroundColor);
		}
	

	private static String eventName()
		{
		String event = "Audio";
		event = event.toLowerCase();
		return event + "_event";
		}


	/**
	 * Binds AudioService unless it is bound or binding, registers the three local receivers that
	 * are absent, and refreshes the playback UI from whatever service reference is held.
	 */
	@Override
	public void onStart()
		{
		super.onStart();

		// Get player type from preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// If not already connected to service, bind it so we can get its playlist
		if (!serviceBound && !serviceBinding)
			{
			// Set before bindService so that a second onStart arriving before onServiceConnected
			// does not bind again.
			serviceBinding = true;
			// bindService with BIND_AUTO_CREATE creates the service if needed; the START action
			// and the player-type extra reach the service's onBind, not onStartCommand.
			Intent intent = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}

		// Set up listeners
		if (audioServiceReceiver == null)
			{
			// Registered with LocalBroadcastManager, so only broadcasts sent in-process through it
			// arrive. The null check keeps a second onStart without an onStop from registering
			// twice.
			IntentFilter audioIntentFilter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("syvito.somaligabay.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				{
				broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
				}
			}

		if (ringtoneReceiver == null)
			{
			IntentFilter ringtoneIntentFilter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
				}
			}

		// Set up broadcast listener to make sure we're in sync with playlist manager
		if (playlistReceiver == null)
			{
			// Load, not-loaded, saved, expanded and error broadcasts from the manager keep this
			// screen's playlist in step with the manager's copy.
			IntentFilter plIntentFilter = new IntentFilter("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plIntentFilter.addAction("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plIntentFilter.addAction("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plIntentFilter.addAction("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plIntentFilter.addAction("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.ERROR");
			plIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				{
				broadcastManager.registerReceiver(playlistReceiver, plIntentFilter);
				}
			}

		// Update UI
		updatePlaybackUi();
		}


	/**
	 * Asks the playlist manager to re-expand or reload the playlist, depending on its status.
	 */
	@Override
	protected void onRestart()
		{
		super.onRestart();

		if (playlistExpandable)
			{
			// Check playlist status
			AdManager.refresh();

			// EXPANDED runs expansion again, SAVED reloads the file with the one-day age of
			// 86,400,000 ms, and any other status leaves the current list alone.
			PlaylistStatus status = Audio48804_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				{
				expandPlaylist();
				}
			else if (status == PlaylistStatus.SAVED)
				{
				long maxAge = 1000*60*60*24;	// one day
				loadPlaylist(maxAge);
				}
			}
		}


	@Override
	public void onResume()
		{
		super.onResume();
		}


	@Override
	public void onBackPressed()
		{
		super.onBackPressed();
		}


	@Override
	public void onPause()
		{
		super.onPause();

		// Stores the first fully visible row and the playlist state, so restoreListPosition can
		// scroll back on the next refresh.
		saveListPosition();
		configRetained = false;
		}


	@Override
	public void onDelayedAdLoad()
		{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		}


	@Override
	public void onStop()
		{
		super.onStop();

		// Expandable playlists are written back through the manager, unless the manager reports
		// that it is saving or expanding.
		if (playlistExpandable && !Audio48804_PlaylistManager.isSavingOrExpanding(this))
			{
			// Save playlist
			savePlaylist();
			}

		if (cacheTask != null)
			{
			cacheTask.cancel(true);
			cacheTask = null;
			}

		// Unbinding happens only after the binding has completed. Receivers are unregistered and
		// set to null so that onStart registers fresh ones.
		if (serviceBound)
			{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
			}

		if (audioServiceReceiver != null)
			{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
			}

		if (ringtoneReceiver != null)
			{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
			}

		if (playlistReceiver != null)
			{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
			}

		// With seekBar null, progressUpdater stops rescheduling itself until updatePlaybackUi
		// looks the bar up again, and updatePlaybackUi re-reads the title once trackTitleView is
		// null.
		trackTitleView = null;
		seekBar = null;

		// Leaves the clock visible and collapses the refresh indicator while the screen is
		// stopped.
		stopBlinking();
		stopRefreshAnimation();
		}


	@Override
	public void onDestroy()
		{
		// Cancels the running info fetch so its result does not try to show a dialog on a
		// destroyed activity.
		if (infoTask != null)
			{
			infoTask.cancel(true);
			infoTask = null;
			}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
		}


	@Override
	public Object onRetainCustomNonConfigurationInstance ()
		{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
		}


	@Override
	public void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);

		// The keys written here match those read in onCreate. The scroll offset is taken from the
		// live dialog only while it is showing; otherwise the key is omitted and onCreate reads 0.
		if (pendingItem != null)
			{
			outState.putParcelable("GettingTrackInfo", pendingItem);
			}

		outState.putString("LastBad7Html", lastBadHtml);

		// Save flag indicating whether track info is being shown
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
			{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
				{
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
		{
		super.onRestoreInstanceState(savedInstanceState);
		}


	/**
	 * Gives the manager a playlist built without resources that carries the folder, modes and id,
	 * then starts the EXPAND action with the four resource array ids and the JSON file name. The
	 * outcome arrives as PLAYLIST_EXPANDED or ERROR broadcasts, and the refresh indicator runs
	 * until then.
	 */
	private void expandPlaylist()
		{
		Intent intent = new Intent("syvito.somaligabay.Audio48804.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio48804_PlaylistManager.class);

		// Initialize the manager's playlist
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio48804/playlist_28";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio48804_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio48804_track_files);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio48804_track_titles);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio48804_track_descriptions);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio48804_track_types);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48804_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
		}


	/**
	 * Creates the adapter on the first call and swaps in the playlist afterwards, scrolls to the
	 * saved row, then starts deferred playback if the service is bound. Auto-play interrupts the
	 * service only when it is stopped, or paused on another playlist: with autoPlayIndex 3 and the
	 * service paused on this same playlist, nothing starts, yet autoPlayIndex is still reset to
	 * -1.
	 */
	private void refreshPlaylistView()
		{
		if (recyclerView == null)
			{
			return;
			}

		if (recyclerView.getAdapter() == null)
			{
			// The activity serves as both item-click and context-menu listener, and rows use the
			// audio_list_row_audio48804 layout.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio48804));
			}
		else
			{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				{
				adapter.setPlaylist(playlist);
				}
			}

		// Scroll to last-selected item
		restoreListPosition();

		if (playlist != null && audioService != null)
			{
			// Start deferred playback
			if (autoPlayIndex >= 0)
				{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					{
					playTrack(autoPlayIndex);
					}

				autoPlayIndex = -1;
				}
			else
				{
				if (!startPlaybackPending)
					{
					// Without an auto-play index or startPlaybackPending there is nothing to
					// start, so the method ends here.
					return;
					}

				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					{
					playTrack(0);
					}
				}

			startPlaybackPending = false;
			}
		}


	/**
	 * Negative ids are ignored; any other index starts playing and logs a Play event.
	 */
	@Override
	public final void onItemClick(int trackId)
		{
		if (trackId < 0)
			return;

		playTrack(trackId);

		// Track play action
		String event = eventName();
		String title = getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio48804");
		}


	/**
	 * Marks trackId as current in the local playlist, requires the adapter to have an item there,
	 * then hands the whole playlist to the service and sends its play action with TRACK_INDEX.
	 * Without a bound service nothing is sent, so playback can only be deferred through
	 * autoPlayIndex. When the service is not bound, the same intent is also used to bind.
	 */
	private void playTrack(int trackId)
		{
		// Set playlist's current item to tapped item
		if (playlist != null)
			{
			playlist.setCurrentIndex(trackId);
			}

		// Get the data item
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			{
			item = (AudioItem)adapter.getItem(trackId);
			}

		if (item == null)
			{
			return;
			}

		if (audioService != null)
			{
			// Synchronize playlist in service with current
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			// Start playback of the selected track
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", trackId);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi take the now-playing text
			// again instead of keeping the old title.
			trackTitleView = null;

			// Bind audio service to instance
			if (!serviceBound)
				{
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
			else
				updatePlaybackUi();
			}
		}


	/**
	 * Shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity's
	 * own getPreferences file that keeps the list position.
	 */
	private SharedPreferences getAudioPreferences()
		{
		SharedPreferences prefs = null;
		prefs = getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
		return prefs;
		}


	/**
	 * Applies the mode to the service and the local playlist, updates the icon, stores the enum
	 * name with commit, which writes synchronously, and shows the message if it is non-empty.
	 * onClick passes a message; menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
		{
		if (audioService != null)
			{
			audioService.setRepeatMode(repeatMode);
			}
		if (playlist != null)
			{
			playlist.repeatMode = repeatMode;
			}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}


	/**
	 * Choosing SHUFFLE reshuffles the local playlist each time, even if it was already shuffled.
	 * The service's list takes the mode too but is reshuffled only when hasSameOrder reports that
	 * its order differs, and the mode is then stored and the icon updated.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
		{
		if (playlist != null)
			{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
				playlist.shuffle();
				}
			}

		Playlist servicePlaylist = null;
		if (audioService != null)
			{
			servicePlaylist = audioService.getPlaylist();
			}
		if (servicePlaylist != null)
			{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				{
				// Only shuffle the service's list if it isn't the same as the displayed list
				boolean isSame = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
				if (!isSame)
					{
					servicePlaylist.shuffle();
					}
				}
			}
		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
				{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
				}
			}

		if (message != null && message.length() > 0)
			{
			showToast(message);
			}
		}


	/**
	 * Order of sources: stored preference, then the local playlist, then the service, then OFF.
	 * loadRepeatModePref already returns OFF by default whenever the preferences exist, so the
	 * later sources apply only if getAudioPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
		{
		Playlist.RepeatMode repeatMode = null;

		repeatMode = loadRepeatModePref();
		if (repeatMode == null)
			{
			if (playlist != null)
				{
				repeatMode = playlist.repeatMode;
				}
			else if (audioService != null)
				{
				repeatMode = audioService.getRepeatMode();
				}
			else
				{
				repeatMode = Playlist.RepeatMode.OFF;
				}
			}

		return repeatMode;
		}


	/**
	 * Same order as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL. The
	 * preference read defaults to SEQUENTIAL, so the fallbacks apply only without a preferences
	 * object.
	 */
	private Playlist.ShuffleMode getShuffleMode()
		{
		Playlist.ShuffleMode shuffleMode = null;

		shuffleMode = loadShuffleModePref();
		if (shuffleMode == null)
			{
			if (playlist != null)
				{
				shuffleMode = playlist.shuffleMode;
				}
			else if (audioService != null)
				{
				shuffleMode = audioService.getShuffleMode();
				}
			else
				{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

		return shuffleMode;
		}


	/**
	 * Reads the stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException if
	 * the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode loadRepeatModePref()
		{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
			}

		return repeatMode;
		}


	/**
	 * Reads the stored enum name, defaulting to SEQUENTIAL; valueOf throws
	 * IllegalArgumentException for a string that is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode loadShuffleModePref()
		{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
			}

		return shuffleMode;
		}


	/**
	 * Scrolls to the row saved under listIndex by saveListPosition, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreListPosition()
		{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
			{
			int firstOffset = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				{
				// Scroll to the requested item
				layoutManager.scrollToPosition(firstOffset);
				}
			}
		}


	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
	 * example with an empty list, and that is stored as 0. The playlist's player state and current
	 * index are written in the same commit.
	 */
	private void saveListPosition()
		{
		if (layoutManager != null)
			{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				{
				position = 0;
				}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
				{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
					{
					editor.putInt("listIndex", position);

					// Save the playlist state, if there is one
					if (playlist != null)
						{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
					editor.commit();
					}
				}
			}
		}


	/**
	 * Keeps the refresh menu item when true. It is set for expandable playlists and saved across
	 * recreation under NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * Removes the share or refresh entries when they are not wanted, and starts a refresh
	 * indicator that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		// Inflate the menu; this adds options to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add "share" menu option to action bar if allowed
		if (shareOptionAllowed)
			{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
				{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
					{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
		else
			{
			menu.removeItem(R.id.share);
			}

		// Add the refresh menu item only for playlists that support refresh
		if (needRefresh)
			{
			// Keeping the item lets startRefreshAnimation expand its action view. A request held
			// in progressPending is acted on here, and startRefreshAnimation then clears the flag.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				{
				startRefreshAnimation();
				}
			}
		else
			{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
			}

		return super.onCreateOptionsMenu(inflater, menu, true);
		}


	/**
	 * Runs each time the menu opens and ticks the submenu entries for the current modes; any
	 * shuffle mode other than SEQUENTIAL ticks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
		{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
			{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
				{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
			{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
				{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// OFF, ONE_TRACK and ALL_TRACKS map to the off, single and all entries; off is the
				// starting id if the switch matches nothing.
				switch (mode)
					{
					case OFF:
						{
						id = R.id.repeat_mode_off;
						break;
						}
					case ONE_TRACK:
						{
						id = R.id.repeat_mode_single;
						break;
						}
					case ALL_TRACKS:
						{
						id = R.id.repeat_mode_all;
						break;
						}
					}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					{
					item.setChecked(true);
					}
				}
			}

		return super.onPrepareOptionsMenu(menu);
		}


	private static boolean defaultEnabled = true;
	/**
	 * Repeat entries need a playlist and count as handled only then. Shuffle entries always apply
	 * but leave handled false, so the base class also receives them. Unhandled items fall through
	 * to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		// Handle item selection.
		boolean handled = false;
		switch (item.getItemId())
			{
			case R.id.repeat_mode_off:
				{
				if (playlist != null)
					{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					}
				break;
				}
			case R.id.repeat_mode_single:
				{
				if (playlist != null)
					{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					}
				break;
				}
			case R.id.repeat_mode_all:
				{
				if (playlist != null)
					{
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					}
				break;
				}
			case R.id.shuffle_mode_off:
				{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				}
			case R.id.shuffle_mode_on:
				{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				}
			// Only shows the no_current_track message.
			case R.id.goto_current_track:
				{
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
				}
			case R.id.refresh:
				{
				handled = true;

				// The position is saved first so that refreshPlaylistView returns to it when
				// PLAYLIST_EXPANDED arrives.
				saveListPosition();

				expandPlaylist();

				// Track refresh action
				String eventName = eventName();
				String actionName = getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio48804");
				break;
				}
			case R.id.share:
				{
				String text = "";
				// With a service track, the text is listening_to applied to the now-playing text,
				// followed by the track URI when it is shareable. With no service track, the local
				// current item goes through buildShareText. An empty result falls back to the app
				// name.
				if (audioService != null && audioService.hasTrack())
					{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
						text = getString(R.string.listening_to, title);
						}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri())
						{
						if (text.length() > 0)
							text += " ";
						text += currentItem.uri;
						}
					}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildShareText(currentItem);
					}

				if (text.length() == 0)
					{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
					}

				handled = true;
				Intent intent = new Intent(Intent.ACTION_SEND);  
				intent.setType("text/plain");  
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
				}
			case R.id.stop:
				{
				// The stop action goes to the service as a started-service intent; without a
				// service the item is still reported as handled.
				if (audioService != null)
					{
					// Stop playback
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
					}
				handled = true;
				break;
				}
			}

		if (!handled)
			{
			handled = super.onOptionsItemSelected(item);
			}

		return handled;
		}


	/**
	 * True when the service is bound and holds the same playlist as this screen, whatever its
	 * playback state; UI updates and AudioServiceReceiver are gated on it.
	 */
	private boolean isCurrentPlaylistPlaying()
		{
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		}


	/**
	 * The group id encodes the action for onContextItemSelected: 6 track info, 1 ringtone, 2
	 * notification sound, 3 alarm sound, 4 share; the item id carries the track index. The
	 * ringtone entry also needs telephony, and invalid indexes get no entries.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackId)
		{
		// Make sure the item is still valid
		if (playlist == null || !playlist.isValidIndex(trackId))
			{
			return;
			}

		AudioItem item = playlist.getItem(trackId);

		// Add a header for the context menu
		if (item != null)
			{
			menu.setHeaderTitle(item.title);
			menu.add(6, trackId, 0, R.string.audio_context_menu_track_info);
			}
		else
			{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

		if (ringtoneAllowed && hasTelephony())
			{
			menu.add(1, trackId, 0, R.string.audio_context_menu_ringtone);
			}

		if (notificationAllowed)
			{
			menu.add(2, trackId, 0, R.string.audio_context_menu_notification_sound);
			}

		if (alarmAllowed)
			{
			menu.add(3, trackId, 0, R.string.audio_context_menu_alarm_sound);
			}

		if (shareAllowed)
			{
			menu.add(4, trackId, 0, R.string.audio_context_menu_share);
			}
		}


	/**
	 * Sound kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission result; -1 when
	 * none is pending.
	 */
	private int pendingPermission = -1;
	/**
	 * Track index waiting on that permission result; -1 when none is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Dispatches on the group id, with the track index as item id. An item id of -1 or an unknown
	 * group goes to the base class, and every known group returns true even when its checks skip
	 * the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
		{
		int index = item.getItemId();
		if (index != -1)
			{
			switch (item.getGroupId())
				{
				case 6:
					{
					if (playlist != null)
						{
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
							{
							pendingItem = selectedItem;
							// Dialog 3 is the progress dialog, and its onPrepareDialog starts
							// fetching info for pendingItem.
							showDialog(3);
							}
						}
					break;
					}
				case 1:
					{
					if (ringtoneAllowed)
						{
						// From API level M, setting a sound also needs the WRITE_SETTINGS grant,
						// asked for through the system settings screen; saveToStorage then checks
						// the storage permission.
						if (canWriteSettings())
							{
							saveToStorage(1, index);
							}
						else
							requestWriteSettingsThenSave(1, index);
						}
					break;
					}
				case 2:
					{
					if (notificationAllowed)
						{
						if (canWriteSettings())
							{
							saveToStorage(2, index);
							}
						else
							requestWriteSettingsThenSave(2, index);
						}
					break;
					}
				case 3:
					{
					if (alarmAllowed)
						{
						if (canWriteSettings())
							{
							saveToStorage(3, index);
							}
						else
							requestWriteSettingsThenSave(3, index);
						}
					break;
					}
				case 4:
					{
					if (shareAllowed)
						{
						Intent intent = null;
						if (playlist != null)
							{
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null)
								{
								String text = buildShareText(item1);
								if (text.length() == 0)
									{
									text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
									}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
								}
							else
								{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
						else
							{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

						if (intent != null)
							{
							startActivity(intent);
							}
						}
					break;
					}
				case 11:
					{
					if (playlist != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
							{
							break;
							}

						// Wraps a PLAY intent for the track in a PendingIntent, together with a
						// pending LOAD intent for the playlist file, so the track can start once
						// it has downloaded. Each PendingIntent gets its own request code from
						// RequestCodes.next(). A bound cache service is called directly; otherwise
						// its DOWNLOAD action is started with AUTOPLAY true.
						int resultId = RequestCodes.next();
						Playlist cachePlaylist = playlist;
						String title = item2.title;

						Intent intent = new Intent("syvito.somaligabay.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", index);
						intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);

						// Specify the playlist the service should load when it runs
						if (cachePlaylist != null)
							{
							intent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", cachePlaylist.id);
							}
						intent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
								Audio48804_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							{
							intent.putExtra("syvito.somaligabay.extra.TITLE", title);
							}

						// Create load-playlist intent and its pending intent
						Intent loadPlaylistIntent = Audio48804_PlaylistManager.createLoadIntent(this, "Audio48804_playlist.json");
						intent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, resultId, intent, 0);
						if (pi != null)
							{
							if (cacheService != null)
								{
								cacheService.downloadFile(item2.uri, false, true, pi);
								}
							else
								{
								Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
								downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
								}

							// Track play action
							String event = eventName();
							String eventTitle = getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio48804");
							}
						else
							{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					break;
					}
				case 12:
					{
					if (playlist != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream())
							{
							break;
							}

						if (cacheService != null)
							{
							// Queues a download without autoplay; live streams, null items and
							// items that are not downloadable are skipped by the check above.
							cacheService.download(item2.uri);
							}
						else
							{
							Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
							intent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
							startService(intent);
							}
						}
					break;
					}
				case 13:
					{
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null)
						{
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							cacheService.cancelDownload(item2.uri);
							}
						}
					break;
					}
				case 14:
					{
					// Groups 14 and 15 both play the track and log a Play event.
					playTrack(index);
					String event = eventName();
					String title = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio48804");
					break;
					}
				case 15:
					{
					playTrack(index);
					String event = eventName();
					String title = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio48804");
					break;
					}
				case 16:
					{
					boolean isPlaying = false;
					// Pause is sent only when the row is the current item of the service's
					// playlist; for any other row the item is still reported as handled.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()))
						{
						if (playlist.isCurrentIndex(index))
							isPlaying = true;
						}
					if (isPlaying)
						{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
						}
					break;
					}
				case 17:
					{
					boolean isPlaying = false;
					// Stop is sent under the same rule as pause: only for the current row of the
					// playlist the service holds.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()))
						{
						if (playlist.isCurrentIndex(index))
							isPlaying = true;
						}
					if (isPlaying)
						{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
						}
					break;
					}
				case 18:
					{
					// Resets progress. For the playing row the service seeks to 0 and the cache
					// progress is zeroed; for other rows only the cache progress is zeroed, if the
					// cache service is bound. isPlaying then just means something changed, which
					// triggers a list redraw.
					if (audioService != null && playlist != null)
						{
						boolean isPlaying = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
							{
							if (playlist.isCurrentIndex(index))
								isPlaying = true;
							}
						if (isPlaying)
							{
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if (cacheService != null)
								{
								cacheService.setProgress2(playlist.getUri(index), 0);
								}
							isPlaying = true;
							}
						else if (cacheService != null)
							{
							cacheService.setProgress2(playlist.getUri(index), 0);
							isPlaying = true;
							}
						if (isPlaying)
							{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								{
								adapter.notifyDataSetChanged();
								}
							}
						}
					break;
					}
				case 19:
					{
					if (playlist != null)
						{
						// Deletes the cached file directly or, without a bound cache service,
						// through its DELETE action.
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null)
							{
							if (cacheService != null)
								{
								cacheService.deleteFile(item2.uri);
								}
							else
								{
								Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("syvito.somaligabay.extra.FROM_URI", item2.uri);
								startService(intent);
								}
							}
						}
					break;
					}
				default:
					{
					return super.onContextItemSelected(item);
					}
				}
			}
		else
			{
			return super.onContextItemSelected(item);
			}

		return (true);
		}


	/**
	 * Stores the request in pendingPermission and pendingRingtoneType, then sets the sound at once
	 * if WRITE_EXTERNAL_STORAGE is granted, or asks for it with whichRingtone as the request code,
	 * which onRequestPermissionsResult maps back. Example: an alarm on track 5 without permission
	 * asks with code 3, and a grant runs setRingtone(5, TYPE_ALARM).
	 */
	private void saveToStorage(int whichRingtone, int index)
		{
		pendingPermission = whichRingtone;
		pendingRingtoneType = index;

		// Check permission to write to external storage
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			{
			// Permission has already been granted
			switch (whichRingtone)
				{
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
				}

			pendingPermission = -1;
			pendingRingtoneType = -1;
			}
		else
			{
			// Permission has not been granted; give appropriate rationale first
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				{
				// Show an explanation to the user before requesting *again*
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
						switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								{
								// The stored kind (1 to 3) is the request code, matching the
								// direct request in the branch below.
								ActivityCompat.requestPermissions(Audio48804.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermission);
								break;
								}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								{
								pendingPermission = -1;
								pendingRingtoneType = -1;
								break;
								}
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
					@Override
					public void onCancel(DialogInterface dialog)
						{
						pendingPermission = -1;
						pendingRingtoneType = -1;
						}
					};

				// Show dialog explaining why permission is needed to save the file
				showPermissionDialog(getString(R.string.file_save_permission_request), listener,
						cancelListener);
				}
			else
				{
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						whichRingtone);
				}
			}
		}


	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener)
		{
		// Yes and No share one listener, which tells them apart by the which argument; dismissing
		// the dialog goes to cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, listener)
				.setNegativeButton(android.R.string.no, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
		}


	/**
	 * Codes 1 to 3 come from saveToStorage, and each grants the matching sound type for the stored
	 * track index. The pending pair is cleared after any result, including codes passed on to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
		{
		switch (requestCode)
			{
			case 1:
				{
				// If request is cancelled, the result array is empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					// Permission was granted; finish the write
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
					}
				break;
				}
			case 2:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
					}
				break;
				}
			case 3:
				{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
					}
				break;
				}
			default:
				{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
				}
			}

		pendingPermission = -1;
		pendingRingtoneType = -1;
		}


	/**
	 * Stores the request, explains why the grant is needed, and on Yes opens the system
	 * write-settings screen. onActivityResult with REQUEST_ID_SETTINGS_FOR_RINGTONE resumes
	 * through saveToStorage; No or cancel drops the request.
	 */
	private void requestWriteSettingsThenSave(final int whichRingtone, final int index)
		{
		pendingPermission = whichRingtone;
		pendingRingtoneType = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
			@Override
			public void onClick(DialogInterface dialog, int which)
				{
				switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						{
						// The package: data URI opens the settings screen on this app's own entry.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						startActivityForResult(intent, REQUEST_ID_SETTINGS_FOR_RINGTONE);
						break;
						}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						{
						pendingPermission = -1;
						pendingRingtoneType = -1;
						break;
						}
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
			@Override
			public void onCancel(DialogInterface dialog)
				{
				pendingPermission = -1;
				pendingRingtoneType = -1;
				}
			};

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, listener, cancelListener);
		}


	/**
	 * Request code for the write-settings screen, compared only in onActivityResult.
	 */
	private final static int REQUEST_ID_SETTINGS_FOR_RINGTONE = 50;


	/**
	 * Before API level M the grant is implied, so the result stays true; later,
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
		{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
			result = Settings.System.canWrite(this);
			}
		return result;
		}


	/**
	 * Receives stream info for a live track. It clears the pending fetch at once, then on the main
	 * thread closes dialog 3, composes the title and stream status text, and opens dialog 2.
	 * Example: item title News with song title Morning gives News, two line separators, then
	 * Morning.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
		{
		infoTask = null;
		pendingItem = null;

		if (handler != null)
			{
			handler.post(new Runnable()
				{
				public void run()
					{
					removeDialog(3);
					// A null info, or the object ShoutcastInfo.empty() returns (compared with ==),
					// counts as no info: only the item title is shown and the status text is
					// empty.
					if (info == null || info == ShoutcastInfo.empty())
						{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						}
					else
						{
						String lineBreak = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
							{
							trackInfoTitle = item.title + lineBreak
									+ lineBreak + info.getSongTitle();
							}
						else
							{
							trackInfoTitle = item.title;
							}

						// Status 0 selects the offline string and any other value online; current
						// and unique listeners, peak, max and bitrate follow, one per line.
						trackInfoShoutcast = getString((info.status == 0) ? R.string.metadata_status_offline
								: R.string.metadata_status_online) + lineBreak
								+ getString(R.string.metadata_current_listeners,				
								info.currentListeners, info.uniqueListeners)
								+ lineBreak + getString(R.string.metadata_peak_listeners,			
								info.peakListeners) + lineBreak
								+ getString(R.string.metadata_max_listeners,	
								info.maxListeners) + lineBreak
								+ getString(R.string.metadata_bitrate, info.bitrate);
						}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewBadHtml(item.uri);
					}
				});
			}
		}


	/**
	 * True when url is non-null and differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url)
		{
		boolean result = false;
		if (url != null && !url.equals(lastBadHtml))
			result = true;
		return result;
		}


	/**
	 * Dialog 2 wraps trackInfoView, and its OK and cancel both clear showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancel stops infoTask. Managed dialogs are created
	 * once per id until removeDialog, so their content is filled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
		{
		Dialog dialog = null;
		switch (id)
			{
			case 2:
				{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
							public void onClick(DialogInterface dialog, int whichButton)
								{
								showingTrackInfo = false;
								}
							})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
							public void onCancel(DialogInterface dialog)
								{
								showingTrackInfo = false;
								}
							})
						.create();
				break;
				}
			case 3:
				{
				ProgressDialog pdlg = new ProgressDialog(this);
				dialog = pdlg;
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);

				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
					public void onCancel(DialogInterface dialog)
						{
						// Cancelling clears state only when a task exists; removeDialog drops the
						// dialog so the next showDialog(3) creates it anew.
						if (infoTask != null)
							{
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
	 * For dialog 2, each optional section (artist, album, year, stream status, description) shows
	 * its heading, divider and text only when the text is non-empty, and is set to GONE otherwise.
	 * For dialog 3 it starts the fetch for pendingItem: live streams go to StreamInfoTask, assets
	 * to AssetInfoTask through a file descriptor, and anything else to RemoteInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
		{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
			{
			// Skips filling when the dialog is being prepared after the info was closed, or before
			// its view exists.
			if (!showingTrackInfo || trackInfoView == null)
				{
				return;
				}

			TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (title != null)
				{
				if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
					title.setText(trackInfoTitle);
					}
				else
					{
					title.setText(getString(R.string.track_has_no_title));
					}
				}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Artist, album and year are filled only by TrackInfoLoadedListener; the stream-info
			// and error paths set them empty, which hides these rows.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
				if (heading != null)
					{
					heading.setVisibility(View.VISIBLE);
					}
				if (line != null)
					{
					line.setVisibility(View.VISIBLE);
					}
				if (artist != null)
					{
					artist.setText(trackInfoArtist);
					artist.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null)
					{
					heading.setVisibility(View.GONE);
					}
				if (line != null)
					{
					line.setVisibility(View.GONE);
					}
				if (artist != null)
					{
					artist.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
				if (heading != null)
					{
					heading.setVisibility(View.VISIBLE);
					}
				if (line != null)
					{
					line.setVisibility(View.VISIBLE);
					}
				if (album != null)
					{
					album.setText(trackInfoAlbum);
					album.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null)
					{
					heading.setVisibility(View.GONE);
					}
				if (line != null)
					{
					line.setVisibility(View.GONE);
					}
				if (album != null)
					{
					album.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
				if (heading != null)
					{
					heading.setVisibility(View.VISIBLE);
					}
				if (line != null)
					{
					line.setVisibility(View.VISIBLE);
					}
				if (year != null)
					{
					year.setText(trackInfoYear);
					year.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null)
					{
					heading.setVisibility(View.GONE);
					}
				if (line != null)
					{
					line.setVisibility(View.GONE);
					}
				if (year != null)
					{
					year.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			// The stream status text is non-empty only after a live-stream query returned info.
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
				if (heading != null)
					{
					heading.setVisibility(View.VISIBLE);
					}
				if (line != null)
					{
					line.setVisibility(View.VISIBLE);
					}
				if (shoutcast != null)
					{
					shoutcast.setText(trackInfoShoutcast);
					shoutcast.setVisibility(View.VISIBLE);
					}
				}
			else
				{
				if (heading != null)
					{
					heading.setVisibility(View.GONE);
					}
				if (line != null)
					{
					line.setVisibility(View.GONE);
					}
				if (shoutcast != null)
					{
					shoutcast.setVisibility(View.GONE);
					}
				}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
				if (heading != null)
					{
					heading.setVisibility(View.VISIBLE);
					}
				if (line != null)
					{
					line.setVisibility(View.VISIBLE);
					}
				if (description != null)
					{
					description.setText(trackInfoDescription);
					description.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
						{
						// The scroll is posted so it runs after layout, once the description text
						// has its height.
						scrollView.post(new Runnable()
							{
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
				if (heading != null)
					{
					heading.setVisibility(View.GONE);
					}
				if (line != null)
					{
					line.setVisibility(View.GONE);
					}
				if (description != null)
					{
					description.setVisibility(View.GONE);
					}
				}

			return;
			}
		else
			{
			if (id == 3)
				{
				final AudioItem item = pendingItem;
				if (item != null)
					{
					if (item.type.isLiveStream())
						{
						// Only query the stream if it hasn't failed before
						if (isNewBadHtml(item.uri))
							{
							pendingItem = item;
							StreamInfoTask.ResultCallback callback = new StreamInfoTask.ResultCallback()
								{
								public void onResult(ShoutcastInfo info)
									{
									showTrackInfo(item, info);
									}

								public void onError(String html, int code)
									{
									// Only error codes -3 and -1 store the response in
									// lastBadHtml; other errors store nothing.
									if (code == -3 || code == -1)
										{
										lastBadHtml = html;
										}
									}
								};

							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
							}
						else
							{
							// A URI that matches lastBadHtml skips the query, and the dialog opens
							// with empty stream info.
							showTrackInfo(item, ShoutcastInfo.empty());
							}
						}
					else
						{
						pendingItem = item;
						TrackInfoListener callback = new TrackInfoLoadedListener(this, item);

						if (item.isAsset())
							{
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try
								{
								String asset = item.uri;
								// Asset paths are relative to the playlist folder when one is set:
								// folder Audio48804/playlist_28 and uri a.mp3 open
								// Audio48804/playlist_28/a.mp3.
								String collectionName = playlist != null ? playlist.folder : null;
								if (collectionName != null && !"".equals(collectionName))
									asset = collectionName + "/" + asset;
								// openFd throws IOException for a missing asset or one stored
								// compressed; the catch then shows dialog 2 with only the item
								// title.
								AssetFileDescriptor afd = getAssets().openFd(asset);
								task.execute(afd);
								}
							catch (IOException e)
								{
								e.printStackTrace();

								// Metadata isn't available
								infoTask = null;
								pendingItem = null;
								if (handler != null)
									{
									handler.post(new Runnable()
										{
										public void run()
											{
											removeDialog(3);
											if (item == null)
												{
												trackInfoTitle = getString(R.string.track_has_no_title);
												}
											else
												{
												trackInfoTitle = item.title;
												}
											showingTrackInfo = true;
											showDialog(2);
											}
										});
									}
								}
							}
						else
							{
							RemoteInfoTask task = new RemoteInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
							}
						}
					}
				else
					{
					// Metadata isn't available
					if (handler != null)
						{
						// Reached without a pending item, for example after the fetch was already
						// cleared. Dialog 3 closes and dialog 2 opens with the no-title text,
						// because item is null on this path.
						handler.post(new Runnable()
							{
							public void run()
								{
								removeDialog(3);
								if (item == null)
									{
									trackInfoTitle = getString(R.string.track_has_no_title);
									}
								else
									{
									trackInfoTitle = item.title;
									}
								showingTrackInfo = true;
								showDialog(2);
								}
							});
						}
					}
				}
			}
		}


	/**
	 * Handles only the write-settings request. If the grant now holds and a request is still
	 * pending, saveToStorage continues with the storage permission; if not, the pending pair is
	 * dropped. Every result also goes to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		if (requestCode == REQUEST_ID_SETTINGS_FOR_RINGTONE)
			{
			if (canWriteSettings())
				{
				// Both values must still be set, since No or cancel in the permission dialog
				// resets them to -1.
				if (pendingPermission != -1 && pendingRingtoneType != -1)
					{
					saveToStorage(pendingPermission, pendingRingtoneType);
					}
				}
			else
				{
				pendingPermission = -1;
				pendingRingtoneType = -1;
				}
			}

		super.onActivityResult(requestCode, resultCode, data);
		}


	/**
	 * Assumes telephony when the manager is missing; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony()
		{
		boolean telephonyExists = true;
		TelephonyManager tmgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tmgr != null && tmgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
			telephonyExists = false;
			}
		return telephonyExists;
		}


	/**
	 * Rejects, each with a message, unmounted external storage, a missing playlist or item, a live
	 * stream, and a ringtone on a device without telephony. Otherwise SetRingtoneService gets the
	 * item, the playlist folder and the RingtoneManager type, and reports back through the
	 * broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int index, int ringtoneType)
		{
		// Check whether external storage is mounted
		if (isExternalStorageMounted())
			{
			if (playlist != null)
				{
				AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
				if (item != null)
					{
					if (item.type.isLiveStream())
						{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,					 
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
						}

					boolean hasTelephony = hasTelephony();
					if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,		
								Toast.LENGTH_LONG).show();
						return;
						}
					else
						{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
						return;
						}
					}

				// Could not get a valid item
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			else
				{
				// Display no-playlist error message
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		else
			{
			// External storage is not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,				 
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
		}


	/**
	 * Maps a RingtoneManager type to the display name used in the failure messages; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
		{
		String name = null;
		switch (ringtoneType)
			{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		return name;
		}


	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted()
		{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			{
			return true;
			}

		return false;
		}


	/**
	 * Method that constructs item text for implicit sharing intent.
	 *
	 * @param item the current item
	 *
	 * @return the constructed text, with an appropriate prefix
	 */
	private String buildShareText(AudioItem item)
		{
		// Example: title Talk, empty artist, album Best and year 2001 give Talk (Best, 2001),
		// followed by a space and the URI when it is shareable; the result is passed through
		// listening_to. An item without a title shares only its URI, and a null item gives
		// listening_to with empty text.
		String text = "";
		if (item != null)
			{
			String title = item.title;
			if (title != null && title.length() > 0)
				{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
					{
					title += " (";
					if (hasArtist)
						{
						title += artist;
						if (hasAlbum)
							{
							title += ", " + album;
							if (hasYear)
								{
								title += ", " + year;
								}
							}
						else if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasAlbum)
						{
						title += album;
						if (hasYear)
							{
							title += ", " + year;
							}
						}
					else if (hasYear)
						{
						title += year;
						}
					title += ")";
					}

				if (item.hasShareableUri())
					{
					title += (title.length() > 0 ? " " : "") + item.uri;
					}
				text = title;
				}
			else
				{
				// We don't have a usable title, but the URL may be OK
				String url = item.uri;
				if (url != null && url.length() > 0)
					{
					text = item.uri;
					}
				}
			}

		text = getString(R.string.listening_to, text);
		return text;
		}


	private PlayerType playerType = PlayerType.STREAM;


	@Override
	protected void onUserLeaveHint()
		{
		}


	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
	 * move the local current index and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF, each with a message.
	 */
	@Override
	public void onClick(View v)
		{
		if (v != null)
			{
			int id = v.getId();
			if (id == R.id.play)
				{
				if (audioService != null)
					{
					String action;
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Track play action
					String event = eventName();
					String title = getActivityTitleForAnalytics();
					Analytics.logEvent("Audio", "Play", "Audio48804");
					}
				}
			else if (id == R.id.pause)
				{
				if (audioService != null)
					{
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.stop)
				{
				if (audioService != null)
					{
					// Stop playback
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
					}
				}
			else if (id == R.id.prev)
				{
				if (isCurrentPlaylistPlaying())
					{
					// Service is running; ask it to move backward
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
					}
				else
					{
					if (playlist != null)
						{
						// Just update the view
						playlist.previous();

						// Refresh the list display
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					else
						{
						// Display no-playlist error message
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
			else if (id == R.id.next)
				{
				if (isCurrentPlaylistPlaying())
					{
					// Service is running; ask it to move forward
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
					}
				else
					{
					if (playlist != null)
						{
						// Just update the view
						playlist.next(Playlist.AdvanceReason.MANUAL);

						// Refresh the list display
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							{
							adapter.notifyDataSetChanged();
							}
						}
					else
						{
						// Display no-playlist error message
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
			else if (id == R.id.indicator_shuffle)
				{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else
					{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			else if (id == R.id.indicator_repeat)
				{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
					{
					case OFF:
						{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						}
					case ONE_TRACK:
						{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						}
					case ALL_TRACKS:
						{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						}
					}
				}
			}
		}


	/**
	 * With the menu item present, its action view is expanded and any pending request cleared;
	 * without it, progressPending records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
			}
		else
			{
			progressPending = true;
			}
		}


	/**
	 * Collapses the action view if the item exists and always clears the pending request, so a
	 * later menu creation does not start the indicator again.
	 */
	private void stopRefreshAnimation()
		{
		if (refreshMenuItem != null)
			{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
		progressPending = false;
		}


	/**
	 * Looks the seek bar up again on each call. With no service, or a service on another playlist,
	 * it disables the bar, resets the times and title to placeholders, stops blinking and redraws
	 * the list. Otherwise it loads the duration and position, starts progressUpdater while
	 * playing, installs the seek listener and matches play and pause to the playing state.
	 */
	private void updatePlaybackUi()
		{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			{
			if (audioService == null || !isCurrentPlaylistPlaying())
				{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Refresh UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}

				return;
				}
			seekBar.setEnabled(true);

			if (audioService.hasTrack())
				{
				// Track duration and position are available
				int duration = audioService.getDuration();
				seekBar.setMax(duration);

				// The now-playing text replaces the title only when no title view is cached, no
				// title was set, or the placeholder is showing, so a message set by the receivers
				// is kept.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
					setTrackTitle(audioService.getNowPlayingText());
					}

				int pos = audioService.getCurrentPosition();
				if (pos != -1)
					{
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
					}
				else
					{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
					}

				duration = audioService.getDuration();
				// A duration of -1 means the service does not know it yet, so the total shows
				// 0:00.
				if (duration != -1)
					{
					setTotalTime(TimeFormatter.format(duration));
					}
				else
					{
					setTotalTime("0:00");
					}

				// If we're still playing, schedule the next tick
				if (audioService.isPlaying())
					{
					seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			else
				{
				// We don't have the track's duration yet
				seekBar.setProgress(0);
				}

			// Set the listener to set the track position
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
					// Programmatic setProgress calls from the ticker and the broadcasts also reach
					// this listener, and are ignored here; only user drags seek.
					if (!fromUser)
						{
						return;
						}

					if (audioService != null)
						{
						if (isCurrentPlaylistPlaying())
							{
							audioService.seekTo(progress);
							}
						setCurrentTime(TimeFormatter.format(progress));
						}
					}


				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
					{
					}


				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

			setPlayPauseVisible(audioService.isPlaying());
			}
		}


	/**
	 * Asks the manager to LOAD the JSON file, with maxAge in milliseconds as MAX_AGE_MILLISECS.
	 * The answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge)
		{
		Intent intent = new Intent("syvito.somaligabay.Audio48804.PlaylistManager.action.LOAD",
				null, this, Audio48804_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48804_playlist.json");
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
		}


	/**
	 * The intent carries only the file name, so the playlist to write is published to the
	 * manager's static slot before the SAVE action starts.
	 */
	private void savePlaylist()
		{
		Intent intent = new Intent("syvito.somaligabay.Audio48804.PlaylistManager.action.SAVE",
				null, this, Audio48804_PlaylistManager.class);
		intent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio48804_playlist.json");
		Audio48804_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
		}


	/**
	 * Pause is shown and play hidden only when isActive is true and the service holds this
	 * playlist; in every other case play is shown. Each button is looked up lazily and skipped if
	 * absent.
	 */
	private void setPlayPauseVisible(boolean isActive)
		{
		boolean currentPlaying = isActive && isCurrentPlaylistPlaying();

		if (playButton == null)
			{
			playButton = (ImageButton)findViewById(R.id.play);
			}
		if (playButton != null)
			{
			if (currentPlaying)
				{
				playButton.setVisibility(View.GONE);
				}
			else
				{
				playButton.setVisibility(View.VISIBLE);
				}
			}

		if (pauseButton == null)
			{
			pauseButton = (ImageButton)findViewById(R.id.pause);
			}
		if (pauseButton != null)
			{
			if (currentPlaying)
				{
				pauseButton.setVisibility(View.VISIBLE);
				}
			else
				{
				pauseButton.setVisibility(View.GONE);
				}
			}
		}


	/**
	 * SHUFFLE keeps the current drawable and tints it with accentColor; SEQUENTIAL and any other
	 * mode set the shuffle drawable with inactiveColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
		{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			{
			switch (shuffleMode)
				{
				case SEQUENTIAL:
					{
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				case SHUFFLE:
					{
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				default:
					{
					button.setImageDrawable(getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				}
			}
		}


	/**
	 * ONE_TRACK switches to the repeat-one drawable with the accent tint; OFF and ALL_TRACKS use
	 * the plain drawable with the inactive and accent tint respectively. In ALL_TRACKS the second
	 * setColorFilter replaces the first.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
		{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
			{
			switch (repeatMode)
				{
				case OFF:
					{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				case ONE_TRACK:
					{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				case ALL_TRACKS:
					{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				default:
					{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
					}
				}
			}
		}


	/**
	 * One Toast is reused, so a quick series of mode changes updates the same message.
	 */
	private Toast toast = null;


	private void showToast(String message)
		{
		if (message != null && message.length() > 0)
			{
			if (toast == null)
				{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
			if (toast != null)
				{
				toast.setText(message);
				toast.show();
				}
			}
		}


	private void setTotalTime(String text)
		{
		if (totalTimeView == null)
			{
			// Looked up once and cached; a layout without time_total leaves the text unset.
			totalTimeView = (TextView)findViewById(R.id.time_total);
			}

		if (totalTimeView != null)
			{
			totalTimeView.setText(text);
			}
		}


	private void setCurrentTime(String text)
		{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
		}


	/**
	 * statusText is stored even when the view is missing, so it is still saved with the instance
	 * state and compared by updatePlaybackUi.
	 */
	private void setTrackTitle(String text)
		{
		statusText = text;
		if (trackTitleView == null)
			{
			trackTitleView = (TextView)findViewById(R.id.track_title);
			}
		if (trackTitleView != null)
			{
			trackTitleView.setText(text);
			}
		}


	/**
	 * Does nothing while the current-time view has not been looked up; otherwise it stops the
	 * blinker and forces the label visible, since the blinker may have left it hidden.
	 */
	private void stopBlinking()
		{
		if (blinker != null && currentTimeView != null)
			{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			}
		}


	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected in it.
	 */
	private void syncPlaylists(Playlist newPlaylist)
		{
		// If the service's list is not equal to playlist but is the same playlist as newPlaylist,
		// the service's current track is carried over, found by index, then by item, then by URI.
		// A service list that is a different playlist makes the method return without handing
		// anything over.
		if (audioService != null && newPlaylist != null)
			{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
				{
				if (!servicePlaylist.isEqualTo(playlist))
					{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						{
						return;
						}

					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 4, but its item there no longer matches the
					// current item, so the index is searched in newPlaylist by item and then by
					// URI; a track found by neither leaves -1, and the current index is not
					// changed.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
						{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
							{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								{
								index = newPlaylist.indexOfUri(currentItem.uri);
								}
							}
						else
							{
							index = -1;
							}
						}

					if (newPlaylist.isValidIndex(index))
						{
						newPlaylist.setCurrentIndex(index);
						}
					}
				// The service's playback state is copied so the new list reports the same player
				// state the service has.
				newPlaylist.playerState = audioService.getState();
				}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
			}
		}


	/**
	 * Class that receives and processes notifications from audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
		{
		/**
		 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
		 * buttons, clock and title for Playing, Paused, Stopped or Preparing and then redraws the
		 * list; POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR
		 * shows its message as the title.
		 */
		@Override
		public void onReceive(Context ctxt, Intent i)
			{
			String action = i.getAction();

			// Only process broadcasts for the current playlist
			if (!isCurrentPlaylistPlaying())
				{
				return;
				}

			if ("syvito.somaligabay.broadcast.STATE_CHANGED".equals(action))
				{
				// Get the current state
				String stateName = i.getStringExtra("syvito.somaligabay.extra.STATE");
				i.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is null or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
					{
					case Playing:
						{
						updatePlaybackUi();
						setPlayPauseVisible(true);
						stopBlinking();
						break;
						}
					case Paused:
						{
						setPlayPauseVisible(false);

						if (blinker != null)
							blinker.start();
						break;
						}
					case Stopped:
						{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						setPlayPauseVisible(false);
						stopBlinking();

						// Stopping blanks the title unless the no_track placeholder is already
						// showing.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
							setTrackTitle("");
							}
						break;
						}
					case Preparing:
						{
						if (audioService != null)
							{
							setTrackTitle(audioService.getNowPlayingText());
							}
						setPlayPauseVisible(true);
						stopBlinking();

						if (seekBar != null)
							{
							seekBar.setProgress(0);
							}
						setCurrentTime("0:00");
						break;
						}
					}

				// Refresh UI
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					{
					adapter.notifyDataSetChanged();
					}
				return;
				}

			if ("syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action))
				{
				if (seekBar != null)
					{
					int pos = i.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
					}
				return;
				}

			if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
				String newStatus = i.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the placeholder. A non-empty text that arrives while the
				// service is stopped is blanked, unless the placeholder is already showing.
				if (newStatus == null || newStatus.length() == 0)
					{
					newStatus = getString(R.string.no_track);
					}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
					newStatus = "";
					}
				setTrackTitle(newStatus);
				return;
				}

			if ("syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action))
				{
				return;
				}

			if ("syvito.somaligabay.broadcast.ERROR".equals(action))
				{
				// A null message leaves the current title unchanged.
				String errorMsg = i.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if (errorMsg != null)
					{
					setTrackTitle(errorMsg);
					}
				return;
				}
			}
		}


	/**
	 * Class that receives and processes notifications from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
		{
		/**
		 * LOADED and EXPANDED both take the manager's current playlist, reapply the stored modes,
		 * sync it with the service and redraw the list; LOADED also saves it back and refreshes
		 * the playback UI. NOT_LOADED falls back to expansion, and ERROR_EXPANDING stops the
		 * refresh indicator.
		 */
		@Override
		public void onReceive(Context ctxt, Intent i)
			{
			String action = i.getAction();

			if ("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
				{
				// Update the service only if it has no playlist or already uses this one
				boolean updateService = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio48804_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
					{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (updateService)
						{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}

					updatePlaybackUi();

					// A service paused on the newly loaded playlist restarts the blinking clock,
					// as onServiceConnected does.
					if (audioService != null && isCurrentPlaylistPlaying())
						{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
							if (blinker != null)
								blinker.start();
							}
						}
					}
				return;
				}

			if ("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				{
				expandPlaylist();
				return;
				}

			if ("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
				{
				// Update the service only if it has no playlist or already uses this one
				boolean updateService = (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio48804_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
					{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
						{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						}
					}
				// The indicator stops even when the manager returned no playlist.
				stopRefreshAnimation();
				return;
				}

			if ("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				{
				return;
				}

			if ("syvito.somaligabay.Audio48804.PlaylistManager.broadcast.ERROR".equals(action))
				{
				String statusName = i.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
				if (statusName != null)
					{
					// valueOf throws for a status name that is not a PlaylistStatus; save and load
					// errors cause no change.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
						{
						case ERROR_EXPANDING:
							{
							stopRefreshAnimation();
							break;
							}
						case ERROR_SAVING:
							{
							break;
							}
						case ERROR_LOADING:
							{
							break;
							}
						}
					}
				return;
				}
			}
		}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context ctxt, Intent i)
			{

			}
		}


	public class SetRingtoneReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive(Context ctxt, Intent i)
			{
			String action = i.getAction();
			if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action))
				{
				return;
				}

			if ("syvito.somaligabay.SetRingtoneService.ERROR".equals(action))
				{
				return;
				}
			}
		}


	final class CacheSyncTask extends AsyncTask
		{
		Audio48804 activity;


		@Override
		protected final void onCancelled()
			{
			}

		@Override
		protected final void onPostExecute(Object result)
			{
			// doInBackground returns true when any cache entry changed; unless the task was
			// cancelled, that redraws the list.
			Boolean updated = (Boolean)result;

			// Update the UI if we have results
			if (!isCancelled())
				{
				if (updated && activity.recyclerView != null)
					{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						{
						adapter.notifyDataSetChanged();
						}
					}
				}
			}

		/**
		 * For each playlist item with a cache entry, a retained entry whose file is missing loses
		 * retention, and an unretained DOWNLOADED entry becomes retained if its file exists or
		 * drops to NONE if not. With a service bound, QUEUED entries start downloading when the
		 * network is available, STREAMING or PLAYING marks on tracks that are not current become
		 * STOPPED, and the service's current track gets STREAMING, PLAYING or PAUSED.
		 */
		@SuppressWarnings("JavaDoc")
		@Override
		protected final Object doInBackground(Object[] params)
			{
			// Bring the cache states in line with the files and the playback state
			boolean rc = false;
			if (activity.playlist != null && activity.cacheService != null)
				{
				boolean allowCache = false;
				allowCache = NetworkState.isCacheAllowed();
				boolean allowDownload = false;
				allowDownload = NetworkState.isAvailable();

				AudioService service = activity.audioService;
				AudioItem serviceItem = null;
				boolean isSame = false;
				if (service != null)
					{
					isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isSame)
						{
						serviceItem = activity.audioService.getCurrentItem();
						}
					else
						{
						// Comparing against an empty item makes isCurrent false for every row when
						// the service holds another playlist.
						serviceItem = AudioItem.empty();
						}

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
						{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
							{
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameTrack(serviceItem);
							CacheItem item = null;
							if (activity.cacheService.hasEntry(url))	// Have an entry in cache db
								{
								item = activity.cacheService.getItem(url);
								CacheItem.CacheState state = item.state;
								if (item.retain)	// Item marked for retention; check for associated file
									{
									File file = null;
									String path = null;

									// Check whether we have a valid file name
									boolean hasFile = false;
									String filename = item.fileName;
									// When caching is not allowed, hasFile stays false, so a
									// retained entry loses retention even if its file exists.
									if (allowCache && activity.cacheService != null && filename != null && filename.length() > 0)
										{
										path = activity.cacheService.getFilePath(filename);
										file = new File(path);
										hasFile = file.exists();
										}

									if (!hasFile) 	// File isn't on disk; need to stop retaining cache item
										{
										activity.cacheService.setRetain(url, false);
										rc = true;
										}
									}
								else if (state == CacheItem.CacheState.DOWNLOADED)	// Item isn't marked for retention; check download status
									{
									// Check whether we have a valid file name
									boolean hasFile = false;
									File file = null;
									String path = null;

									String filename = item.fileName;
									if (allowCache && activity.cacheService != null && filename != null && filename.length() > 0)
										{
										path = activity.cacheService.getFilePath(filename);
										file = new File(path);
										hasFile = file.exists();
										}

									if (hasFile)	// File is on disk
										{
										activity.cacheService.setRetain(url, true);
										}
									else
										{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
									rc = true;
									}
								state = item.state;

								// Check if we should start the pending download
								if (allowDownload && state == CacheItem.CacheState.QUEUED)
									{
									AudioItem item2 = audioItem;
									if (item2.isDownloadable() && !item2.type.isLiveStream())
										{
										activity.cacheService.download(item2.uri);
										}
									}
								else if (state == CacheItem.CacheState.STREAMING
										|| state == CacheItem.CacheState.PLAYING)
									{
									// A track still marked STREAMING or PLAYING but not current in
									// the service's playlist is set to STOPPED.
									if (!isSame || !isCurrent)
										{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										rc = true;
										}
									}
								}

							// Check if this is the current service item
							if (isSame && isCurrent)
								{
								if (activity.audioService.isPlaying())
									{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									rc = true;
									}
								else if (activity.audioService.isPaused())
									{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									rc = true;
									}
								}
							}
						}
					}
				else
					{
					// Without a service only the file checks run; no download starts and no
					// playback marks change.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++)
						{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
							{
							String url = audioItem.uri;
							CacheItem item = null;
							if (activity.cacheService.hasEntry(url))	// Have an entry in cache db
								{
								item = activity.cacheService.getItem(url);
								CacheItem.CacheState state = item.state;
								if (item.retain)	// Item marked for retention; check for associated file
									{
									File file = null;
									String path = null;

									// Check whether we have a valid file name
									boolean hasFile = false;
									String filename = item.fileName;
									if (allowCache && activity.cacheService != null && filename != null && filename.length() > 0)
										{
										path = activity.cacheService.getFilePath(filename);
										file = new File(path);
										hasFile = file.exists();
										}

									if (!hasFile) 	// File isn't on disk; need to stop retaining cache item
										{
										activity.cacheService.setRetain(url, false);
										rc = true;
										}
									}
								else if (state == CacheItem.CacheState.DOWNLOADED)	// Item isn't marked for retention; check download status
									{
									// Check whether we have a valid file name
									boolean hasFile = false;
									File file = null;
									String path = null;

									String filename = item.fileName;
									if (allowCache && activity.cacheService != null && filename != null && filename.length() > 0)
										{
										path = activity.cacheService.getFilePath(filename);
										file = new File(path);
										hasFile = file.exists();
										}

									if (hasFile)	// File is on disk
										{
										activity.cacheService.setRetain(url, true);
										}
									else
										{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
									rc = true;
									}
								}
							}
						}
					}
				}

			return rc;
			}
		}


	private CacheSyncTask cacheTask;
	

	static final class StreamInfoCallback implements
		StreamInfoTask.ResultCallback {
		final Audio48804 outer;
		final AudioItem item;

		StreamInfoCallback(
			Audio48804 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo info) {
			outer.showTrackInfo(
				item, info);
		}

		@Override
		public final void onError(String response, int responseCode) {
			if (responseCode == -3 || responseCode == -1) {
				outer.lastBadHtml = response;
			}
		}
	}

	/**
	 * Result callback for the asset and remote info tasks. It closes dialog 3, fills artist, album
	 * and year from info (empty strings when info is null), clears the stream status and pending
	 * state, and opens dialog 2.
	 */
	static final class TrackInfoLoadedListener implements TrackInfoListener {
		final Audio48804 outer;
		final AudioItem item;

		TrackInfoLoadedListener(Audio48804 outer,
				AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			// Dialog methods are called directly, so onTrackInfo must be delivered on the main
			// thread.
			outer.removeDialog(3);
			outer.infoTask = null;
			outer.trackInfoTitle = item.title;
			if (info != null) {
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.pendingItem = null;
			outer.showDialog(2);
		}
	}

	static final class EmptyTrackInfoRunnable implements Runnable {
		final Audio48804 outer;
		final AudioItem item;

		EmptyTrackInfoRunnable(Audio48804 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			outer.infoTask = null;
			outer.pendingItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}
	}

	static final class TrackInfoErrorRunnable implements Runnable {
		final Audio48804 outer;

		TrackInfoErrorRunnable(Audio48804 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
