/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by binding to AudioService and sending it intents. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded and
 * expanded by Audio59226_PlaylistManager; those results arrive as local broadcasts in
 * PlaylistManagerReceiver, which replaces the playlist field and hands it to the service.
 * AudioServiceReceiver turns state, position and now-playing broadcasts into UI updates, but only
 * while isPlayingPlaylist holds. Binding, receivers, progress ticks and blinking start in onStart
 * and are torn down in onStop. onServiceConnected and updatePlaylistView consume a pending
 * autoPlayTrack or playFirstOnLoad request once both the playlist and the service exist.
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
 * Implements the button click listener and the two PlaylistAdapter callbacks, so the adapter
 * reports row taps and context menu requests back to this activity.
 */
public class Audio59226 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Its adapter is always a PlaylistAdapter created in updatePlaylistView, which is why later
	 * code casts getAdapter() to that type without checking.
	 */
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	private Playlist playlist;

	/**
	 * Row to play as soon as both the playlist and the service are ready; -1 means no request. It
	 * is read from the launch intent only on first creation and is reset to -1 by whichever of
	 * onServiceConnected or updatePlaylistView consumes it.
	 */
	private int autoPlayTrack = -1;

	private MetadataLoader infoLoader;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * the instance state and compared with R.string.no_track to decide whether a stopped state
	 * blanks the title.
	 */
	private String statusText;

	// Broadcast manager and receivers
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;


	// Cache sync task
	private CacheSyncTask cacheSyncTask;
	/**
	 * Background pass that reconciles each playlist item's cache entry with whether its file still
	 * exists and with what the service is playing. It returns a Boolean telling onPostExecute
	 * whether any entry changed. The activity field has to be set before execute, because
	 * doInBackground dereferences it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio59226 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(final Object arg0) {
			// doInBackground returns Boolean.valueOf(needToRebuild) on every path, so this cast
			// holds and the unboxing below never meets null.
			final Boolean needToNotify = (Boolean)arg0;
			// When the cache states changed, tell the adapter to refresh
			if ( isCancelled() == false && needToNotify == true && activity.trackList != null ) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final Object doInBackground(final Object[] arg0) {
			// Becomes true as soon as any entry's retain flag or status is changed; entries left
			// as they were do not set it.
			boolean needToRebuild = false;

			if ( activity.playlist != null && activity.cacheService != null ) {
				// Loop through the items in our playlist and check our cache list;
				// if a cache state had to change, then we need to call
				// notifyDataSetChanged() to update the view.
				boolean canUseCache = NetworkState.isCacheAllowed();
				// Both network flags are read once per run, so a network change during the loop
				// only shows up on the next run.
				boolean canDownload = NetworkState.isAvailable();

				// With a bound audio service the loop also mirrors playback state into the cache.
				// Without one, only the retain and DOWNLOADED status are reconciled, in the else
				// branch below.
				if ( activity.audioService != null ) {
					boolean isThisListPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, items are compared against
					// AudioItem.empty() instead of the service's current item, so that list's
					// track is not mistaken for one of ours.
					AudioItem currentServiceItem = ( isThisListPlaying == true ?
							activity.audioService.getCurrentItem() : AudioItem.empty() );

					int count = activity.playlist.size();
					// isCancelled is checked on every pass, so a cancel(true) from onStop stops
					// the loop between items rather than after the whole list.
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null ) {
							continue;
						}
						String fromUri = item.uri;
						boolean isThisItemPlaying = item.isSameTrack(currentServiceItem);

						if ( activity.cacheService.hasEntry(fromUri) == true ) {
							CacheItem ci = activity.cacheService.getItem(fromUri);

							// If the cached file is no longer valid, reset its state
							if ( ci.retain == true ) {
								if ( ( canUseCache == true && activity.isCachedFileValid(ci.fileName) == true ) == false ) {
									activity.cacheService.setRetain(fromUri, false);
									needToRebuild = true;
								}
							}
							else if ( ci.state == CacheItem.CacheState.DOWNLOADED ) {
								if ( canUseCache == true && activity.isCachedFileValid(ci.fileName) == true ) {
									activity.cacheService.setRetain(fromUri, true);
								}
								else {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								needToRebuild = true;
							}

							CacheItem.CacheState cs = ci.state;
							// Queued entries go back to download only when NetworkState
							// allows downloads, and never for local items or live streams.
							if ( canDownload == true && cs == CacheItem.CacheState.QUEUED ) {
								if ( item.isDownloadable() == true && item.type.isLiveStream() == false ) {
									activity.cacheService.download(item.uri);
								}
							}
							else if ( ( cs == CacheItem.CacheState.PLAYING ||
									cs == CacheItem.CacheState.STREAMING ) &&
									( isThisListPlaying == false || isThisItemPlaying == false ) ) {
								activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								needToRebuild = true;
							}
						}

						// The service's current track gets STREAMING or PLAYING while playing and
						// PAUSED while paused. In any other state (for example stopped or
						// preparing) the continue leaves both the entry and needToRebuild
						// untouched.
						if ( isThisListPlaying == true && isThisItemPlaying == true ) {
							if ( activity.audioService.isPlaying() == true ) {
								if ( activity.audioService.isStreaming() == true ) {
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheState.STREAMING);
								}
								else {
									activity.cacheService.setStatus(fromUri,
											CacheItem.CacheState.PLAYING);
								}
							}
							else {
								if ( activity.audioService.isPaused() == false ) {
									continue;
								}
								activity.cacheService.setStatus(fromUri,
										CacheItem.CacheState.PAUSED);
							}
							needToRebuild = true;
						}
					}
				}
				else {
					// Without a service only retained and DOWNLOADED entries are looked at. A
					// retained entry whose file is still valid is skipped without flagging a
					// rebuild.
					int count = activity.playlist.size();
					for (int i = 0; i < count && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item == null ) {
							continue;
						}
						String fromUri = item.uri;
						if ( activity.cacheService.hasEntry(fromUri) == true ) {
							CacheItem ci = activity.cacheService.getItem(fromUri);
							if ( ci.retain == true ) {
								if ( canUseCache == true && activity.isCachedFileValid(ci.fileName) == true ) {
									continue;
								}
								activity.cacheService.setRetain(fromUri, false);
							}
							else {
								// Entries in any state other than DOWNLOADED need no cache fix
								// here, so they are skipped.
								if ( ci.state != CacheItem.CacheState.DOWNLOADED ) {
									continue;
								}
								if ( canUseCache == true && activity.isCachedFileValid(ci.fileName) == true ) {
									activity.cacheService.setRetain(fromUri, true);
								}
								else {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							needToRebuild = true;
						}
					}
				}
			}
			else if ( activity.playlist != null ) {
				AudioCacheService acs = activity.cacheService;
			}
			return Boolean.valueOf(needToRebuild);
		}
	}


	/**
	 * Display rotation taken in onCreate; it stays -1 until then.
	 */
	private int lastRotationValue = -1;
	/**
	 * True while the track info dialog is up. It is saved in the instance state, and onCreate then
	 * loads the playlist with a max age of 0 instead of 24 hours.
	 */
	boolean showingTrackInfo;
	/**
	 * Records a refresh animation that was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu. onCreate and the manager-busy path set
	 * it from playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track resources need the playlist manager.
	 * It gates loading, saving on stop and the reload on restart.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * When true, track 0 plays once both the playlist and the service exist; onCreate resets it to
	 * false.
	 */
	private boolean playFirstOnLoad;

	private int toolbarSwatchColor;

	/**
	 * Resolved lazily from AppInfo.getAppId and used for the app name in the share text fallback.
	 */
	int appNameId = -1;

	// AudioService binder and connection
	private AudioService audioService;
	/**
	 * serviceBound is true only between onServiceConnected and onStop. serviceBinding marks a
	 * bindService call already made, so onStart does not issue a second one while the first is
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Runs on every connection to AudioService. It adopts or hands over the playlist, then starts
	 * any pending autoplay request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
											 final IBinder service) {

			// The binder carries a reference to the service; audioService is still null-checked
			// below after this cast.
			ServiceBinder mLocalBinder = (ServiceBinder)service;
			audioService = (AudioService)mLocalBinder.serviceRef.get();
			serviceBound = true;

			// Refresh UI to match new service connection
			refreshPlaybackUi();

			// If our playlist is paused in the service, blink the time
			if ( audioService != null && isPlayingPlaylist() == true &&
					audioService.getState() == AudioService.PlaybackState.Paused ) {
				// A paused track of this playlist is shown by blinking the current time, the same
				// cue the Paused broadcast gives.
				startBlinking();
			}

			// Bind to our playlist if we have loaded it
			if ( playlist != null && audioService != null ) {
				Playlist asPlaylist = audioService.getPlaylist();
				if ( asPlaylist != null && asPlaylist.size() != 0 ) {
					// When the service already plays this playlist, the activity takes the
					// service's instance, so both share the current index and player state. For
					// example, after a rotation during playback the adapter gets the service's
					// list and the highlighted row matches the track that is playing.
					if ( playlist.isSamePlaylist(asPlaylist) == true ) {
						// The service has the same playlist; use its copy
						playlist = asPlaylist;
						// startPosition 0 and setAutoResume(false) are set on every hand-over
						// here, so binding alone never starts or resumes playback.
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter =
								(PlaylistAdapter)trackList.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist(asPlaylist);
						}
					}
				}
				else {
					// The service has no playlist or an empty one, so it receives ours. When it
					// holds a different non-empty playlist, neither branch runs and that playback
					// is left alone.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A launch request is consumed here and takes precedence over playFirstOnLoad.
				// Both flags are cleared so updatePlaylistView does not repeat the request. Unlike
				// updatePlaylistView, this path plays without checking whether the service is
				// stopped or paused.
				if ( autoPlayTrack >= 0 ) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnLoad = false;
				}
				else if ( playFirstOnLoad == true ) {
					playTrackAt(0);
					playFirstOnLoad = false;
				}
			}
			// Icons follow getShuffleMode and getRepeatMode, which prefer the values saved in
			// preferences over the service's modes.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	// AudioCacheService binder and connection
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to AudioCacheService; it sets cacheService and cacheBound, which CacheSyncTask,
	 * isCachedFileValid and the cache context actions rely on.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
											 final IBinder service) {

			ServiceBinder mLocalBinder = (ServiceBinder)service;
			cacheService = (AudioCacheService)mLocalBinder.serviceRef.get();
			cacheBound = true;

			// On every connection the service is first pointed at "audio_cache.dat" and then given
			// "Audio59226_cache.dat" to merge and delete, in that order.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio59226_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
	};


	private Toast toast = null;

	/**
	 * Starting colours for the controls until applyThemeColors replaces them from the toolbar
	 * theme or the toolbar colour.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;

	// Per-item context menu settings
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * False means onCreateOptionsMenu removes the share action from the menu.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * "Audio".toLowerCase() yields "audio", so the result is "audio_event".
	 */
	private static String getEventName() {
		// Return an identifier for the name of the user
		// action that you want to track.
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * True only when the service's playlist isSamePlaylist ours. Most UI updates check this, so activity
	 * for other playlists does not touch this screen.
	 */
	private boolean isPlayingPlaylist() {
		return ( audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) == true );
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
		}
	}

	/**
	 * Turns AudioService broadcasts into updates of the seek bar, times, title, play/pause buttons
	 * and list rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			// Broadcasts caused by playback of another playlist are dropped before their action is
			// even examined.
			if ( isPlayingPlaylist() == false ) {
				return;
			}
			if ( "syvito.somaligabay.broadcast.STATE_CHANGED".equals(action) == true ) {
				String stateString = broadcastIntent.getStringExtra("syvito.somaligabay.extra.STATE");
				broadcastIntent.getIntExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				// valueOf needs the extra to be exactly the name of a PlaybackState constant; a
				// missing or unknown name throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch ( state ) {
					// A new track is loading: the service's text becomes the title, the pause
					// button shows, blinking stops and the progress resets to 0:00.
					case Preparing: {
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused calls blinker.start directly, so the current time flashes while the
					// pause is held.
					case Paused: {
						updatePlayPauseButtons(false);
						if ( blinker != null ) {
							blinker.start();
						}
						break;
					}

					case Stopped: {
						// onStop sets seekBar to null, so it is looked up again before it is
						// reset.
						if ( seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when it is not already the "no track" text, so
						// that message stays in place after a stop.
						if ( statusText != null && statusText.equals(getString(R.string.no_track)) == false ) {
							setTrackTitle("");
						}
						break;
					}

					default: {
						break;
					}
				}

				// Every state change redraws the rows, so each row's playing or paused indicator
				// follows the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "syvito.somaligabay.broadcast.POSITION_CHANGED".equals(action) == true ) {
				if ( seekBar != null ) {
					// The same value feeds the seek bar and the time label, so both stay in step
					// with the service's position.
					int currentPosition = broadcastIntent.getIntExtra("syvito.somaligabay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			}
			else if ( "syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true ) {
				String statusString = broadcastIntent.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". A non-empty text that arrives while the
				// service is stopped is blanked, unless the title is currently "no track"; in that
				// case the new text is shown as is.
				if ( statusString == null || statusString.length() == 0 ) {
					statusString = getString(R.string.no_track);
				}
				else {
					if ( audioService != null && audioService.getState() ==
							AudioService.PlaybackState.Stopped ) {
						if ( statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false ) {
							statusString = "";
						}
					}
				}
				setTrackTitle(statusString);
			}
			else if ( "syvito.somaligabay.broadcast.TRACK_CHANGED".equals(action) == true ) {
				// No reason to do anything yet
			}
			else if ( "syvito.somaligabay.broadcast.ERROR".equals(action) == true ) {
				// The error text replaces the track title; a broadcast without a message changes
				// nothing.
				String errorMessage = broadcastIntent.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");
				if ( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so its posts run there; onTrackInfoReady and
	 * onPrepareDialog use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick shows or hides the current time and then flips blinkState. Starting from false,
	 * the first tick hides the time, the next shows it, and so on until stopBlinking makes it
	 * visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkState == true ) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;

	/**
	 * Re-posts itself every 1000 ms only while the service reports playing; once playback stops,
	 * or the seek bar is gone, the chain ends. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					if ( position != -1 ) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if ( audioService.isPlaying() == true ) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};


	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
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
		return getString(R.string.Audio59226_activity_title);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static boolean firstLaunch = true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The base class sets the content view first, which is why the view lookups below can find
		// the controls.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio59226_activity_title);

		// setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their own
		// layout instead of being renamed.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if ( inflated == null ) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// The buttons are null on a fresh instance, so they are looked up here;
		// updatePlayPauseButtons uses the same lookup-if-null pattern.
		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( button != null ) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( button != null ) {
			button.setOnClickListener(this);
		}

		// The RecyclerView is expected to be in R.layout.audio_main; it is used without a null
		// check below.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		trackList.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// Evaluated once per instance because the field starts at -1.
		if ( appNameId == -1 ) {
			appNameId = AppInfo.getAppId(this);
		}

		// True when a track info fetch was in progress at save time; like showingTrackInfo, it
		// forces the playlist load to use a max age of 0.
		boolean gettingTrackInfo = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restores the track info fields so the dialog can be refilled after recreation
			// without another fetch.
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if ( pendingItem != null ) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is shown right away, before the service connects and refreshes it.
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}

			// These three need to be set prior to load due to the requirement to restore
			// the animation or not
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		// The launch extras are read only on first creation. After a rotation autoPlayTrack stays
		// -1, so the chosen track is not started again.
		if ( i != null && savedInstanceState == null ) {
			autoPlayTrack = i.getIntExtra(AutoPlayKey, -1);
			i.getBooleanExtra(FROM_NOTIFICATION, false);
		}

		playFirstOnLoad = false;

		// When the manager is idle, this screen starts the load itself or builds the list
		// directly. When it is busy, the result is left to arrive through PlaylistManagerReceiver.
		if ( Audio59226_PlaylistManager.isLoadingOrExpanding(this) == false ) {
			// Playlist manager is idle; do what we need to do
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio59226_track_types, R.array.Audio59226_track_files);
			if ( playlistExpandable == true ) {
				needRefreshAction = true;

				// Load with a big maxAge unless track info is being shown
				loadPlaylist(gettingTrackInfo == true || showingTrackInfo == true ? 0L : 86400000L);
			}
			else {
				// A non-expandable list is built at once from the four resource arrays, with the
				// same folder, modes and id as expandPlaylist uses, and shown straight away.
				Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
				pex.folder = "Audio59226/playlist_37";
				pex = pex.fromResources(this,
						R.array.Audio59226_track_files,
						R.array.Audio59226_track_titles,
						R.array.Audio59226_track_descriptions,
						R.array.Audio59226_track_types);
				pex.loadMode = Playlist.LoadMode.AUTOMATIC;
				pex.shuffleMode = getShuffleMode();
				pex.repeatMode = getRepeatMode();
				pex.id = getClass().getName();
				playlist = pex.build();
				updatePlaylistView();
			}
		}
		else {
			// On a fresh create while the manager is busy the flags are recomputed, and
			// needRefreshAction mirrors playlistExpandable. After recreation the bundle's values
			// are kept.
			if ( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio59226_track_types, R.array.Audio59226_track_files);
			}
			// If the playlist is being expanded, re-animate the refresh button
			if ( Audio59226_PlaylistManager.isExpanding(this) == true ) {
				// A running expansion restarts the refresh animation, deferred by
				// startRefreshAnimation if the menu is not built yet.
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		Display display_ = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ( display_ != null ) {
			lastRotationValue = display_.getRotation();
		}

		// -1 takes the tint from the toolbar theme; onToolbarSwatchReady later calls this again
		// with a real colour.
		applyThemeColors(-1);
	}

	/**
	 * primaryTint comes from toolbarColor, or from the toolbar theme when -1 is passed.
	 * secondaryTint starts equal to it and is derived from it when a toolbar theme exists. Since
	 * -1 is also the int of opaque white 0xFFFFFFFF, that colour always takes the theme path.
	 */
	private void applyThemeColors(final int toolbarColor) {
		// -1 means: take the tint from the toolbar theme
		if ( toolbarColor == -1 ) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if ( theme != 0 ) {
				primaryTint = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			primaryTint = toolbarColor;
		}
		secondaryTint = primaryTint;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if ( theme != 0 ) {
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryTint);
		}

		// Playback buttons and time labels get the primary tint, while the shuffle and repeat
		// indicators get the secondary one; the icon updaters switch an indicator to primary when
		// its mode is on.
		ImageView playPauseButton = (ImageView)findViewById(R.id.play);
		if ( playPauseButton != null ) {
			playPauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		playPauseButton = (ImageView)findViewById(R.id.pause);
		if ( playPauseButton != null ) {
			playPauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView statusTextItem = (TextView)findViewById(R.id.track_title);
		if ( statusTextItem != null ) {
			statusTextItem.setTextColor(primaryTint);
		}
		statusTextItem = (TextView)findViewById(R.id.time_current);
		if ( statusTextItem != null ) {
			statusTextItem.setTextColor(primaryTint);
		}
		playPauseButton = (ImageView)findViewById(R.id.prev);
		if ( playPauseButton != null ) {
			playPauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		playPauseButton = (ImageView)findViewById(R.id.next);
		if ( playPauseButton != null ) {
			playPauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		playPauseButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( playPauseButton != null ) {
			playPauseButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		playPauseButton = (ImageView)findViewById(R.id.indicator_repeat);
		if ( playPauseButton != null ) {
			playPauseButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		statusTextItem = (TextView)findViewById(R.id.time_total);
		if ( statusTextItem != null ) {
			statusTextItem.setTextColor(primaryTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
		// -1 means no swatch is available, and the controls keep their background; the tint is
		// applied either way.
		if ( swatchColor != -1 ) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if ( controls != null ) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The player type is re-read on every start, so a preference change takes effect on
		// return.
		streamMode = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
		// if needed, and the connection is undone in onStop.
		if ( serviceBound == false && serviceBinding == false ) {
			serviceBinding = true;

			Intent i = new Intent("syvito.somaligabay.audio.action.START", null, this, AudioService.class);
			i.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver field is non-null only while registered, so repeated onStart calls never
		// register twice; onStop unregisters them and sets them back to null.
		if ( audioServiceReceiver == null ) {
			// Initialize and register the audio service receiver
			IntentFilter filter = new IntentFilter("syvito.somaligabay.broadcast.STATE_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			filter.addAction("syvito.somaligabay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if ( ringtoneReceiver == null ) {
			// Initialize and register the ringtone receiver
			IntentFilter filter = new IntentFilter("syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if ( playlistReceiver == null ) {
			// Initialize and register the playlist receiver
			IntentFilter filter = new IntentFilter("syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("syvito.somaligabay.Audio59226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// On the first start audioService is still null here, so this shows the stopped state
		// until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Returning from the background re-syncs an expandable list from the manager's saved
		// status: EXPANDED expands again, and SAVED reloads with a one-day max age. Any other
		// status does nothing.
		if ( playlistExpandable == true ) {
			AdManager.refresh();

			PlaylistStatus status = Audio59226_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED ) {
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
		
		// The scroll position and player state are written on every pause, so restoreListPosition
		// can return to them later.
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();

		// A save is skipped while the manager is already saving or expanding, so two writes of the
		// playlist file never run at once.
		if ( playlistExpandable == true &&
				Audio59226_PlaylistManager.isSavingOrExpanding(this) == false ) {
			savePlaylist();
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The unbind and the receiver removals undo onStart. serviceBinding is cleared too, so the
		// next onStart binds again.
		if ( serviceBound == true ) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on the next refresh rather than reused across the stop.
		titleView = null;
		seekBar = null;

		stopBlinking();
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running fetch is cancelled and the pending item dropped before the activity goes away.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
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

		// pendingItem is saved only while a fetch is in progress; onCreate uses its presence to
		// set gettingTrackInfo.
		if ( pendingItem != null ) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no TrackInfoScrollY is written and onCreate falls back to 0.
		if ( showingTrackInfo == true && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and to save it
	 * afterwards, with the refresh animation running until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("syvito.somaligabay.Audio59226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio59226_PlaylistManager.class);

		// The shell playlist is built without resource arrays and passed through the manager's
		// static setter. The intent then carries only the resource ids and file name, and the
		// manager fills in the items.
		Playlist.PlaylistExpander pex = new Playlist.PlaylistExpander(this);
		pex.folder = "Audio59226/playlist_37";
		pex.loadMode = Playlist.LoadMode.AUTOMATIC;
		pex.shuffleMode = getShuffleMode();
		pex.repeatMode = getRepeatMode();
		pex.id = getClass().getName();
		Playlist pl = pex.build();
		Audio59226_PlaylistManager.setCurrentPlaylist(pl);

		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio59226_track_files);
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio59226_track_titles);
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio59226_track_descriptions);
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio59226_track_types);
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59226_playlist.json");
		// SAVE_AFTER_EXPANDING makes the manager write the file itself, which is why the
		// PLAYLIST_EXPANDED handler does not call savePlaylist.
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(serviceIntent);

		// Start refresh animation
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
	 * position and may start a pending autoplay.
	 */
	private void updatePlaylistView() {
		if ( trackList == null ) {
			return;
		}

		if ( trackList.getAdapter() == null ) {
			PlaylistAdapter playlistAdapter =
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio59226);
			trackList.setAdapter(playlistAdapter);
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)trackList.getAdapter();
			if ( playlistAdapter != null ) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// If we have an item to play, start it when the service is idle
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean differentPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() == true ||
						( audioService.isPaused() == true && differentPlaylist == true ) ) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if ( playFirstOnLoad == true ) {
				boolean differentPlaylist = ! playlist.isSamePlaylist(audioService.getPlaylist());
				if ( audioService.isStopped() == true ||
						( audioService.isPaused() == true && differentPlaylist == true ) ) {
					playTrackAt(0);
				}
			}
			else {
				// With no request pending there is nothing to clear, so the method ends here.
				return;
			}
			playFirstOnLoad = false;
		}
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
		if ( position < 0 ) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio59226");
	}

	/**
	 * Sets the index on the local playlist and hands the whole list to the service with a play
	 * intent for that row. Without a service only the local index changes.
	 */
	private void playTrackAt(final int position) {
		// Set the playlist position
		if ( playlist != null ) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		// The item comes from the adapter, so a position past its end yields no item and nothing
		// is sent.
		AudioItem playItem = ( adapter != null ? (AudioItem)adapter.getItem(position) : null );
		if ( playItem != null && audioService != null ) {
			// Set the audio service's playlist and reset its position
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// A new track starts from 0 with auto-resume off, so an old resume position is not
			// applied.
			audioService.setAutoResume(false);

			// Send the play track intent to load/play it
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("syvito.somaligabay.extra.TRACK_INDEX", position);
			startService(i);

			// The title view is looked up again on the next setTrackTitle.
			titleView = null;
			// If the service is not bound, the play intent is also used to bind. The refresh is
			// then left to onServiceConnected.
			if ( serviceBound == false ) {
				serviceBinding = true;
				bindService(i, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}


	private static final String AutoPlayKey = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION = "fromNotification";

	private int pendingItemId = -1;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
	 * activity's own getPreferences file, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("syvito.somaligabay.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist, the icon and the preferences in that
	 * order; commit writes it before returning. A null or empty toast, as the menu passes, shows
	 * nothing.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String toast) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeat);
		}

		if ( playlist != null ) {
			playlist.repeatMode = repeat;
		}

		updateRepeatIcon(repeat);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast(toast);
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String toast) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffle;
			// Turning shuffle on reorders the local list. Turning it off only sets the mode; no
			// reordering call is made here.
			if ( shuffle == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffle;
			if ( shuffle == Playlist.ShuffleMode.SHUFFLE ) {
				// The service copy is shuffled only when hasSameOrder reports a different order
				// from the local list, or when there is no local list.
				if ( playlist != null ? servicePlaylist.hasSameOrder(playlist) == false : true ) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffle);
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		if ( toast != null && toast.length() > 0 ) {
			showToast(toast);
		}
	}

	/**
	 * loadSavedRepeatMode returns OFF by default whenever getPrefs gives a file, so the playlist
	 * and service fallbacks are reached only when getPrefs yields null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat = loadSavedRepeatMode();
		if ( repeat == null ) {
			if ( playlist != null ) {
				repeat = playlist.repeatMode;
			}
			else if ( audioService != null ) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	/**
	 * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
	 * The default of the saved value is SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
		if ( shuffle == null ) {
			if ( playlist != null ) {
				shuffle = playlist.shuffleMode;
			}
			else if ( audioService != null ) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// valueOf throws if the stored string is not the name of a RepeatMode constant.
			repeat = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return repeat;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if ( prefs != null ) {
			// valueOf throws if the stored string is not the name of a ShuffleMode constant.
			shuffle = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffle;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			int index = prefs.getInt("listIndex", 0);
			// Configure the recycler view layout manager to scroll to the specified position
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		if ( layoutManager != null ) {
			// Save the position of the first completely visible item in our list
			// and the playing track/status
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( index == -1 ) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt("listIndex", index);
					if ( playlist != null ) {
						// The player state and current index are stored beside the scroll position
						// in the same commit.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its icon only when shareMenuEnabled;
		// otherwise it is removed from the menu.
		if ( shareMenuEnabled == true ) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareItem != null ) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the refresh action is wanted. A start that was deferred
		// while the menu did not exist is replayed now, which is why startProgressWhenReady is
		// saved across recreation.
		if ( needRefreshAction == true ) {
			refreshItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady == true ) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	/**
	 * Runs each time the menu opens, so the checked entries always follow the saved shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Set the checked state of the appropriate menu item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int resId = ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				item = submenu.findItem(resId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if ( item != null ) {
			SubMenu submenu = item.getSubMenu();
			if ( submenu != null ) {
				Playlist.RepeatMode repeat = getRepeatMode();
				// OFF and any unlisted mode check the "off" entry; ALL_TRACKS and ONE_TRACK map to
				// their own entries.
				int resId = R.id.repeat_mode_off;
				switch ( repeat ) {
					case ALL_TRACKS: {
						resId = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						resId = R.id.repeat_mode_single;
						break;
					}
					default: {
						break;
					}
				}
				item = submenu.findItem(resId);
				if ( item != null ) {
					item.setChecked(true);
				}
			}
		}


		// Return the default value
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		boolean handledItem = false;
		switch ( item.getItemId() ) {
			// Repeat choices need a loaded playlist; without one they fall through to super
			// unhandled.
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handledItem = true;
				}
				break;

			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handledItem = true;
				}
				break;

			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handledItem = true;
				}
				break;

			// Shuffle choices always apply but leave handledItem false, so
			// super.onOptionsItemSelected still sees them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// This entry always answers with the "no current track" toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handledItem = true;
				break;
			}

			case R.id.stop:
				if ( audioService != null ) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handledItem = true;
				break;

			// The scroll position is saved before the list is rebuilt, so the expanded list can
			// return to it.
			case R.id.refresh: {
				// Save the list's current (first) item's index to preferences
				saveListPosition();

				// Reload the list
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio59226");

				handledItem = true;
				break;
			}

			// Prefers the service's now-playing text plus its shareable URI. Otherwise it uses the
			// local current item, and only then falls back to the app name. For example, "Song A"
			// with a shareable URI u gives the listening_to text for "Song A", a space, then u.
			case R.id.share: {
				String shareText = "";
				if ( audioService != null && audioService.hasTrack() == true ) {
					String titleString = audioService.getNowPlayingText();
					if ( titleString != null && titleString.length() > 0 &&
							titleString.equals(getString(R.string.no_track)) == false ) {
						shareText = getString(R.string.listening_to, titleString);
					}

					AudioItem streamItem = audioService.getCurrentItem();
					if ( streamItem != null && streamItem.hasShareableUri() == true ) {
						if ( shareText.length() > 0 ) {
							shareText = shareText + " ";
						}
						shareText = shareText + streamItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

				if ( shareText.length() == 0 ) {
					// No track is playing, so ask them to just listen to the app
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				// Share
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handledItem = true;
				break;
			}

			default: {
				break;
			}
		}

		if ( handledItem == true ) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}



	// Track info dialog values
	AudioItem pendingItem;
	/**
	 * Running fetch, kept so the wait dialog's cancel, onDestroy and the asset error path can
	 * cancel or drop it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the stream task's error callback and read by isNewHtml; volatile makes the
	 * latest write visible across threads.
	 */
	volatile String lastBad7Html;

	/**
	 * View inflated for the info dialog. onPrepareDialog fills it, and onSaveInstanceState reads
	 * its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the dialog's contents between the fetch, onPrepareDialog and the instance
	 * state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * True for any non-null string that differs from lastBad7Html; null always gives false.
	 */
	private boolean isNewHtml(final String html) {
		return ( html != null && html.equals(lastBad7Html) == false );
	}

	/**
	 * May be called from a task callback: the task and pending item are cleared at once, and all
	 * dialog work is posted to the main thread.
	 */
	void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Order matters: the wait dialog goes first, the fields are filled, and the
					// scroll resets to the top before the info dialog is shown.
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the dialog fields from the item and, when real stream info is present, adds the song
	 * title and a stats block. Artist, album and year are always blank here, so those sections
	 * stay hidden.
	 */
	private void setTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The comparison is by reference against the shared empty instance.
		if ( info != null && info != ShoutcastInfo.empty() ) {
			String newLine = System.getProperty("line.separator");
			// With a song title, the item title and song are separated by a blank line. For
			// example, "Radio X" with song "Tune" gives "Radio X", an empty line, then "Tune".
			if ( info.getSongTitle().length() > 0 ) {
				trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// A non-zero status picks the online label; the listener counts and the bitrate follow
			// on separate lines.
			trackInfoShoutcast =
					getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
							getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
							getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
							getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ids for the managed showDialog and removeDialog calls.
	 */
	private static final int DIALOG_TRACK_INFO_WAIT = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch ( id ) {
			case DIALOG_TRACK_INFO: {
				// A fresh view is inflated each time the dialog is created, and trackInfoView then
				// points at the new one.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dlg, final int which) {
						// OK and cancel both clear showingTrackInfo, so onPrepareDialog and a
						// later save do not treat the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
			}

			case DIALOG_TRACK_INFO_WAIT: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the running fetch, clears the pending item and
				// removes the dialog. With no task running, nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				return progressDialog;
			}

			default: {
				break;
			}
		}
		return super.onCreateDialog(id);
	}
	/**
	 * The fetch is started here rather than where the dialog was asked for, so it runs every time
	 * the wait dialog is prepared, including when a pendingItem restored from the bundle is
	 * present.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case DIALOG_TRACK_INFO: {
				// Only fills the view when the dialog is meant to be showing and its view exists.
				if ( showingTrackInfo == false || trackInfoView == null ) {
					break;
				}

				TextView textView = null;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if ( textView != null ) {
					// An empty title shows the "no title" text instead of a blank line.
					if ( trackInfoTitle == null || trackInfoTitle.length() == 0 ) {
						textView.setText(getString(R.string.track_has_no_title));
					}
					else {
						textView.setText(trackInfoTitle);
					}
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream stats, description) shows its
				// heading, divider and text only when its string is non-empty; otherwise all three
				// are GONE.
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( headerView != null ) {
						headerView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( headerView != null ) {
						headerView.setVisibility(View.GONE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( headerView != null ) {
						headerView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( headerView != null ) {
						headerView.setVisibility(View.GONE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( headerView != null ) {
						headerView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( headerView != null ) {
						headerView.setVisibility(View.GONE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( headerView != null ) {
						headerView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if ( headerView != null ) {
						headerView.setVisibility(View.GONE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( headerView != null ) {
						headerView.setVisibility(View.VISIBLE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.VISIBLE);
					}
					if ( textView != null ) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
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
					if ( headerView != null ) {
						headerView.setVisibility(View.GONE);
					}
					if ( lineView != null ) {
						lineView.setVisibility(View.GONE);
					}
					if ( textView != null ) {
						textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_TRACK_INFO_WAIT: {
				final AudioItem p = pendingItem;
				// With nothing pending, the dialog is removed on a later pass of the main loop
				// rather than while it is being prepared.
				if ( p == null ) {
					if ( handler != null ) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_WAIT);
								pendingItem = null;
							}
						});
					}
					break;
				}

				// Stored tracks get a file metadata task: a remote URI is fetched by
				// RemoteInfoTask, and an asset is opened and read by AssetInfoTask.
				if ( p.type.isLiveStream() == false ) {
					pendingItem = p;
					TrackInfoListener cb = new Audio59226_TrackInfoListener(this, p);
					if ( p.isAsset() == false ) {
						RemoteInfoTask ta = new RemoteInfoTask(cb);
						trackInfoTask = ta;
						ta.execute(new String[] { p.uri });
					}
					else {
						AssetInfoTask ta = new AssetInfoTask(cb);
						trackInfoTask = ta;
						try {
							String assetFilename = p.uri;
							// Asset paths are relative to playlist.folder when it is set. For
							// example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if ( folder != null && "".equals(folder) == false ) {
								assetFilename = folder + "/" + assetFilename;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor, which the catch below handles.
							ta.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if ( handler != null ) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_WAIT);
										Toast.makeText(Audio59226.this, getString(R.string.error_getting_asset, p.uri), Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					}
				}
				else {
					// Live streams are fetched only when isNewHtml accepts the URI. Otherwise the
					// info dialog opens at once with empty stream info, which shows just the title
					// and description.
					if ( isNewHtml(p.uri) == true ) {
						pendingItem = p;

						StreamInfoTask.ResultCallback cb = new StreamInfoTask.ResultCallback() {
							@Override
							public void onResult(final ShoutcastInfo info) {
								Audio59226.this.onTrackInfoReady(p, info);
							}

							@Override
							public void onError(final String html, final int code) {
								// Only codes -3 and -1 record the html in lastBad7Html; other
								// error codes leave it unchanged.
								if ( code == -3 || code == -1 ) {
									lastBad7Html = html;
								}
							}
						};

						StreamInfoTask ta = new StreamInfoTask(cb);
						trackInfoTask = ta;
						ta.execute(new String[] { p.uri });
					}
					else {
						onTrackInfoReady(p, ShoutcastInfo.empty());
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// On return the saved ringtone request continues only if writing is now allowed; otherwise
		// it is dropped.
		if ( requestCode == 50 ) {
			if ( canWriteSettings() == true ) {
				if ( pendingRequestCode != -1 && pendingItemId != -1 ) {
					setSoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private MenuItem refreshItem;

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if ( refreshItem != null ) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			// If the menu isn't initialized or is reinitialized, this
			// starts the progress
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even without a menu, so a stale request is not replayed later.
	 */
	private void stopRefreshAnimation() {
		if ( refreshItem != null ) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service. When the service is
	 * missing or plays another playlist, it shows a disabled, zeroed "no track" state and redraws
	 * the rows.
	 */
	private void refreshPlaybackUi() {
		// Update button view configuration
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService == null || isPlayingPlaylist() == false ) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				// Update the list to reflect the new 'stopped' state
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if ( audioService.hasTrack() == true ) {
				int duration = audioService.getDuration();
				// The bar's maximum is the track duration, so the progress values from the service
				// and from dragging share its units.
				seekBar.setMax(duration);

				// The service text replaces the title only when no title view is cached, no title
				// is set, or the title is "no track", so text from NOW_PLAYING broadcasts is not
				// overwritten.
				if ( titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)) == true ) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				if ( position != -1 ) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				duration = audioService.getDuration();
				if ( duration != -1 ) {
					setTotalTimeText(TimeFormatter.format(duration));
				}
				else {
					setTotalTimeText("0:00");
				}

				// Starts the once-a-second progress ticks while playing.
				if ( audioService.isPlaying() == true ) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(final SeekBar arg0, final int progress,
											  final boolean fromUser) {
					// Only user drags seek, and only when this playlist is in the service; the
					// time label follows the drag either way.
					if ( fromUser == true && audioService != null ) {
						if ( isPlayingPlaylist() == true ) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar arg0) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar arg0) {
				}

			});

			// The buttons end up showing pause only while playing this playlist.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load the saved JSON file no older than maxAgeMillis.
	 * PlaylistManagerReceiver handles the LOADED, NOT_LOADED or ERROR broadcast that follows.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		Intent serviceIntent = new Intent("syvito.somaligabay.Audio59226.PlaylistManager.action.LOAD", null, this, Audio59226_PlaylistManager.class);
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59226_playlist.json");
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("syvito.somaligabay.Audio59226.PlaylistManager.action.SAVE", null, this, Audio59226_PlaylistManager.class);
		serviceIntent.putExtra("syvito.somaligabay.PlaylistManager.extra.FILENAME", "Audio59226_playlist.json");

		// The manager takes the list through its static setter, so it is set before the service is
		// started.
		Audio59226_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	@Override
	public void onClick(final View v) {
		if ( v == null ) {
			return;
		}

		int buttonId = v.getId();
		// Play uses the playlist's current index, or 0 without a playlist. Without a service,
		// play, pause and stop fall through and do nothing.
		if ( buttonId == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				// Send the play track intent to load/play it
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("syvito.somaligabay.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				i.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
				startService(i);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio59226");
				return;
			}
		}
		else if ( buttonId == R.id.pause ) {
			if ( audioService != null ) {
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
				return;
			}
		}
		else if ( buttonId == R.id.stop ) {
			if ( audioService != null ) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
				return;
			}
		}

		else if ( buttonId == R.id.prev ) {
			// When this list is not in the service, prev and next only move the local cursor and
			// redraw the rows; playback is not touched.
			if ( isPlayingPlaylist() == true ) {
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
			}
			else {
				if ( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		else if ( buttonId == R.id.next ) {
			if ( isPlayingPlaylist() == true ) {
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else {
				if ( playlist != null ) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		else if ( buttonId == R.id.indicator_shuffle ) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if ( shuffle == Playlist.ShuffleMode.SEQUENTIAL ) {
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_on));
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffle, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if ( buttonId == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeat = getRepeatMode();
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For example, a
			// tap while repeating one track switches to all tracks.
			switch ( repeat ) {
				case ALL_TRACKS: {
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, getString(R.string.repeat_is_off));
					break;
				}
				case ONE_TRACK: {
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, getString(R.string.repeating_all_songs));
					break;
				}
				case OFF: {
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, getString(R.string.repeating_current_song));
					break;
				}
				default: {
					break;
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if ( "syvito.somaligabay.SetRingtoneService.RINGTONE_SET".equals(action) == true ) {

			}
			else if ( "syvito.somaligabay.SetRingtoneService.ERROR".equals(action) == true ) {

			}
		}
	}

	private void showToast(final String msg) {
		if ( msg == null || msg.length() == 0 ) {
			return;
		}
		// One Toast is reused, so quick taps replace its text instead of queueing new toasts.
		if ( toast == null ) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if ( toast != null ) {
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * The time labels and title are looked up lazily and cached; a missing view is skipped
	 * silently.
	 */
	private void setTotalTimeText(final String text) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(final String text) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text) {
		// statusText is stored even when the view is missing, so onSaveInstanceState still keeps
		// the title.
		statusText = text;
		if ( titleView == null ) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if ( titleView != null ) {
			titleView.setText(text);
		}
	}

	private void stopBlinking() {
		// The time is left visible after blinking stops. The blinker is stopped only once the time
		// view has been found.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if ( blinker != null ) {
			blinker.start();
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Pause shows only when playing and this playlist is in the service; every other case
		// shows play. For example, playing another list still shows play here.
		boolean displayingPlaylist = ( isPlaying == true && isPlayingPlaylist() == true );

		if ( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( displayingPlaylist == true ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( displayingPlaylist == true ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( indicator != null ) {
			// SEQUENTIAL uses the plain icon with the secondary tint. SHUFFLE keeps the current
			// icon and switches to the primary tint.
			switch ( mode ) {
				case SEQUENTIAL: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(final Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if ( indicator != null ) {
			// ONE_TRACK uses its own icon; ONE_TRACK and ALL_TRACKS get the primary tint, while
			// OFF and others get the secondary tint.
			switch ( mode ) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this,
							R.attr.colorPrimary));
					indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both icons follow the getters, so saved preferences win over the service's modes.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private int pendingRequestCode = -1;

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The group id encodes the action and the item id carries the row position;
	 * onContextItemSelected decodes both. Ringtone needs a phone radio as well as its flag.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		if ( playlist != null && playlist.isValidIndex(position) == true ) {
			AudioItem item = playlist.getItem(position);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				// Group 6 is track info, shown only for a real item; a null item gets the generic
				// header.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ( ringtoneEnabled == true && hasCellularPhone() == true ) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled == true ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmEnabled == true ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled == true ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		// -1 carries no row, so the item goes straight to super.
		if ( itemId == -1 ) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch ( groupId ) {
			case 6: {
				// Track info
				if ( playlist != null ) {
					AudioItem infoItem = playlist.getItem(itemId);
					if ( infoItem != null ) {
						// Only pendingItem is set here; onPrepareDialog starts the fetch when the
						// wait dialog is shown.
						pendingItem = infoItem;
						showDialog(DIALOG_TRACK_INFO_WAIT);
					}
				}
				break;
			}
			case 1: {
				if ( ringtoneEnabled == true ) {
					// Groups 1, 2 and 3 pass their own number as the request code, which later
					// maps to ringtone, notification or alarm. Writing settings is checked first;
					// if it is not allowed, the user is asked.
					if ( canWriteSettings() == true ) {
						setSoundWithPermission(1, itemId);
					}
					else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if ( notificationEnabled == true ) {
					if ( canWriteSettings() == true ) {
						setSoundWithPermission(2, itemId);
					}
					else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if ( alarmEnabled == true ) {
					if ( canWriteSettings() == true ) {
						setSoundWithPermission(3, itemId);
					}
					else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			}
			case 4: {
				if ( shareEnabled == true ) {
					Intent sendIntent = null;
					if ( playlist != null ) {
						AudioItem shareItem = playlist.getItem(itemId);
						if ( shareItem != null ) {
							String shareText = buildShareText(shareItem);
							// buildShareText always wraps its result in listening_to, so this
							// app-name fallback applies only when that wrapped text is empty.
							if ( shareText.length() == 0 ) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( sendIntent != null ) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 11: {
				// Download and play when ready
				if ( playlist != null ) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if ( downloadItem != null && downloadItem.isDownloadable() == true && downloadItem.type.isLiveStream() == false ) {
						// A new code comes from RequestCodes.next() for each PendingIntent, since
						// PendingIntents that differ only in extras are matched by their request
						// code.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = downloadItem.title;
						Intent playIntent = new Intent("syvito.somaligabay.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE", 0);
						if ( currentPlaylist != null ) {
							playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
								Audio59226_PlaylistManager.getActionPrefix());
						if ( title != null && title.isEmpty() == false ) {
							playIntent.putExtra("syvito.somaligabay.extra.TITLE", title);
						}
						// The play intent also carries a PendingIntent for the manager's load
						// intent, built for the same playlist file.
						Intent loadIntent = Audio59226_PlaylistManager.createLoadIntent(this, "Audio59226_playlist.json");
						playIntent.putExtra("syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if ( playPendingIntent != null ) {
							// With the cache service bound, the download goes through it directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same play
							// PendingIntent.
							if ( cacheService != null ) {
								cacheService.downloadFile(downloadItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", true);
								downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio59226");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				// Download only
				if ( playlist != null ) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if ( downloadItem != null && downloadItem.isDownloadable() == true && downloadItem.type.isLiveStream() == false ) {
						if ( cacheService != null ) {
							cacheService.download(downloadItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("syvito.somaligabay.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("syvito.somaligabay.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancel download
				if ( playlist != null && cacheService != null ) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if ( downloadItem != null ) {
						cacheService.cancelDownload(downloadItem.uri);
					}
				}
				break;
			}
			case 14: {
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio59226");
				break;
			}
			case 15: {
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio59226");
				break;
			}
			case 16: {
				// Pause
				if ( audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true ) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				// Stop
				if ( audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true ) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				// Rewind to the start
				if ( audioService != null && playlist != null ) {
					boolean positionReset = false;
					// The current track is rewound both in the player and in its stored progress.
					// Any other row only has its stored progress reset, which needs the cache
					// service.
					if ( playlist.isSamePlaylist(audioService.getPlaylist()) == true && playlist.isCurrentIndex(itemId) == true ) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if ( cacheService != null ) {
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						positionReset = true;
					}
					else if ( cacheService != null ) {
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						positionReset = true;
					}
					if ( positionReset == true ) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				// Delete the cached file
				if ( playlist != null ) {
					AudioItem deleteItem = playlist.getItem(itemId);
					if ( deleteItem != null ) {
						// Deletes through the bound service, or else through a DELETE intent to
						// the cache service.
						if ( cacheService != null ) {
							cacheService.deleteFile(deleteItem.uri);
						}
						else {
							Intent deleteIntent = new Intent("syvito.somaligabay.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("syvito.somaligabay.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Every group handled above counts as consumed.
		return true;
	}

	/**
	 * Stores the request and position first, so the permission callbacks can resume them. Without
	 * storage permission it asks, showing a rationale dialog when Android suggests one. With
	 * permission it sets the sound at once and clears the pending values.
	 */
	private void setSoundWithPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemId = position;
		if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") == true ) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dlg, final int which) {
						// Yes asks for the permission using the stored request code; no, or any
						// other button, drops the request.
						switch ( which ) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingItemId = -1;
								return;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio59226.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingItemId = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingItemId = -1;
					}
				});
				return;
			}
			// The request code 1, 2 or 3 comes back in onRequestPermissionsResult and selects the
			// sound type there.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}
		switch ( requestCode ) {
			case 1:
				setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the which argument tells positive and negative apart.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch ( requestCode ) {
			case 1:
				// Only the first result is checked, because a single permission is requested. The
				// pending values are cleared afterwards in every case, including codes handed to
				// super.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setSystemSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setSystemSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setSystemSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Saves the request and asks the user; yes opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettings(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingItemId = position;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dlg, final int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingRequestCode = -1;
						pendingItemId = -1;
						return;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:syvito.somaligabay"));
						startActivityForResult(intent, 50);
						return;
					}
					default: {
						pendingRequestCode = -1;
						pendingItemId = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dlg) {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Below API 23, canWrite does not exist and this returns true.
		return ( Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true );
	}

	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Without a TelephonyManager the device is treated as having a phone.
		return ( tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone for ringtones. Only then does SetRingtoneService get the item, the playlist folder
	 * and the type.
	 */
	private void setSystemSound(final int pos, final int ringtoneType) {
		if ( isExternalStorageMounted() == true ) {
			if ( playlist == null ) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem item = null;
			if ( playlist.isValidIndex(pos) == true ) {
				item = playlist.getItem(pos);
			}
			if ( item != null ) {
				if ( item.type.isLiveStream() == true ) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Do not allow ringtones on non-phone devices
				if ( hasCellularPhone() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneLabel(final int type) {
		// Callers pass only the three RingtoneManager types; any other value throws.
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isExternalStorageMounted() {
		return ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) );
	}

	/**
	 * Builds the title with the non-empty artist, album and year in parentheses, adds the URI when
	 * shareable, and wraps the result in listening_to. For example, "Song" with artist "A" and
	 * year "1999" gives "Song (A, 1999)". With no title, the URI alone is used; with neither, an
	 * empty string is still wrapped.
	 */
	private String buildShareText(final AudioItem item) {
		String shareText = "";
		if ( item != null ) {
			// Construct share text
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				// This item has a valid title
				boolean hasArtist = ( item.artist != null && item.artist.length() > 0 );
				boolean hasAlbum = ( item.album != null && item.album.length() > 0 );
				boolean hasYear = ( item.year != null && item.year.length() > 0 );
				if ( hasArtist == true || hasAlbum == true || hasYear == true ) {
					title += " (";
					if ( hasArtist == true ) {
						title += item.artist;
						if ( hasAlbum == true ) {
							title += ", " + item.album;
						}
						if ( hasYear == true ) {
							title += ", " + item.year;
						}
					}
					else if ( hasAlbum == true ) {
						title += item.album;
						if ( hasYear == true ) {
							title += ", " + item.year;
						}
					}
					else if ( hasYear == true ) {
						title += item.year;
					}
					title += ")";
				}
				if ( item.hasShareableUri() == true ) {
					if ( title.length() > 0 ) {
						title += " ";
					}
					title += item.uri;
				}
				shareText = title;
			}
			else {
				// This item has no valid title
				if ( item.uri != null && item.uri.length() > 0 ) {
					shareText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Valid means the cache service is bound, a name is set and the file exists at getFilePath;
	 * size and content are not checked.
	 */
	private boolean isCachedFileValid(final String fileName) {
		return ( cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists() );
	}

	// Bring the loaded playlist in line with the service's playlist and hand it to the service
	private void syncServicePlaylist(final Playlist loadedPlaylist) {
		// Callers set the playlist field to loadedPlaylist first, so isEqualTo compares the
		// service list with the newly loaded one.
		if ( audioService != null && loadedPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				if ( servicePlaylist.isEqualTo(playlist) == false ) {
					// A service playing an unrelated list is left alone, and nothing is handed
					// over.
					if ( servicePlaylist.isSamePlaylist(loadedPlaylist) == false ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at its current item;
					// otherwise the item is searched in the loaded list, first as an item and then
					// by URI. For example, a track at index 3 that now sits at 5 is found at 5.
					if ( index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							index = loadedPlaylist.indexOf(currentItem);
							if ( index == -1 ) {
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if ( loadedPlaylist.isValidIndex(index) == true ) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's player state before it replaces the
				// service's list.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Applies the manager's results: a load or expansion replaces the playlist, a missing file
	 * triggers an expansion, and a failed expansion stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			String action = broadcastIntent.getAction();

			if ( "syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true ) {
				// Worked out before the playlist is replaced. It is true when a service exists and
				// either has no playlist or has the same one as the old local list.
				boolean isServicePlaying = false;
				if ( audioService != null ) {
					isServicePlaying = true;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ( audioServicePlaylist != null && audioServicePlaylist.isSamePlaylist(playlist) == false ) {
						isServicePlaying = false;
					}
				}

				// Retrieve the current repeat/shuffle mode before the playlist is replaced
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Fetch the loaded playlist from the playlist manager
				Playlist loadedPlaylist =
						Audio59226_PlaylistManager.getCurrentPlaylist();
				// Without a loaded playlist nothing changes.
				if ( loadedPlaylist == null ) {
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				updatePlaylistView();

				updateModeIcons();

				// The loaded list is written back through the manager right after it is applied.
				savePlaylist();

				// If the loaded list is already the playlist in the service, bring
				// it up to date
				if ( isServicePlaying == true ) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}

				// Refresh UI from service to reflect if it's actually running
				refreshPlaybackUi();
				if ( audioService != null && isPlayingPlaylist() == true &&
						audioService.getState() == AudioService.PlaybackState.Paused ) {
					startBlinking();
				}
			}

			else if ( "syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true ) {
				// No saved file could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ( "syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true ) {
				boolean isServicePlaying = false;
				if ( audioService != null ) {
					isServicePlaying = true;
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if ( audioServicePlaylist != null && audioServicePlaylist.isSamePlaylist(playlist) == false ) {
						isServicePlaying = false;
					}
				}

				// Retrieve the current repeat/shuffle mode before the playlist is replaced
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Fetch the expanded playlist from the playlist manager
				Playlist loadedPlaylist =
						Audio59226_PlaylistManager.getCurrentPlaylist();
				// Same steps as a load except the save, which the manager already did because
				// SAVE_AFTER_EXPANDING was set.
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updatePlaylistView();

					updateModeIcons();

					// If the loaded list is already the playlist in the service, bring
					// it up to date
					if ( isServicePlaying == true ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The animation stops even if no expanded playlist was returned.
				stopRefreshAnimation();
			}

			else if ( "syvito.somaligabay.Audio59226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true ) {
			}

			else if ( "syvito.somaligabay.Audio59226.PlaylistManager.broadcast.ERROR".equals(action) == true ) {
				String error = broadcastIntent.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");
				if ( error != null ) {
					// valueOf needs the extra to be a PlaylistStatus constant name; an unknown
					// name throws. Only ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch ( status ) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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
}
