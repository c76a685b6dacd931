/*
 * Shows a list of audio tracks in a RecyclerView through PlaylistAdapter and controls playback by
 * sending intents to AudioService, which it binds in onStart and unbinds in onStop. The Playlist
 * object is shared state: the activity hands it to the bound service with setPlaylist, and
 * compares it with the service's list through isSamePlaylist to decide whether service broadcasts,
 * the transport buttons and the seek bar apply to this screen. Audio49162_PlaylistManager loads,
 * expands and saves the playlist, and its results come back as local broadcasts handled by
 * PlaylistManagerReceiver. Context menu actions lead to setting a ringtone (after write-settings
 * and storage permission checks), sharing, caching through AudioCacheService, or a track-info
 * dialog filled by background info tasks.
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
import android.content.res.Resources;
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

public class Audio49162 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background pass that reconciles each playlist item's cache entry with the files on disk and
	 * with the service's playback state. It returns a boxed flag saying whether any entry changed,
	 * and onPostExecute uses that flag to redraw the list. The activity field is dereferenced at
	 * the start of doInBackground, so it must be set before execute.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Owning activity whose playlist, cacheService, audioService and recyclerView the task
		 * reads and writes.
		 */
		Audio49162 activity;

		protected final Object doInBackground(Object aobj[]) {
			int count;

			boolean playlistChanged = false;

			// The task needs both a playlist and a cache service; if either is missing it does
			// nothing and reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				// cacheAllowed decides whether a cached file can count as usable at all, so when
				// it is false every retained entry loses its retain flag.
				boolean cacheAllowed = NetworkState.isCacheAllowed();

				// downloadAllowed only gates whether QUEUED entries start downloading in the loop
				// below.
				boolean downloadAllowed = NetworkState.isAvailable();

				// With a bound audio service the loop also fixes PLAYING, STREAMING and PAUSED
				// states; without one only file retention is reconciled.
				if (activity.audioService != null) {

					// True only when the service is playing this same list, so per-item status
					// changes driven by the service apply only in that case.
					boolean playingCurrentList = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());

					// The result of matching against AudioItem.empty() never matters, because every
					// use of thisIsCurrentItem below is paired with playingCurrentList.
					AudioItem currentItem = playingCurrentList ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					// The size is read once, so the loop assumes the playlist does not change
					// length while the task runs.
					count = activity.playlist.size();

					// isCancelled is checked on every pass, so the cancel(true) in onStop ends the
					// scan early; the flag gathered so far is still returned.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							boolean thisIsCurrentItem = item
									.isSameTrack(currentItem);

							// Items with no cache entry skip all cache-state handling and only
							// reach the current-item status update further down.
							if (activity.cacheService.hasEntry(uri)) {
								CacheItem ci = activity.cacheService
										.getItem(uri);

								// A retained entry keeps its retain flag only while caching is
								// allowed and its named, non-empty file exists on disk; otherwise
								// retain is cleared and the list is marked changed.
								if (ci.retain) {

									boolean fileAvailable = (cacheAllowed
											&& activity.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0 && new File(
											activity.cacheService
													.getFilePath(ci.fileName))
											.exists());

									if (!fileAvailable) {

										activity.cacheService.setRetain(
												uri, false);
										playlistChanged = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									// A DOWNLOADED entry that is not yet retained becomes retained
									// when its file exists, or is reset to NONE when it does not;
									// either way the row needs redrawing.
									boolean fileAvailable = (cacheAllowed
											&& activity.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0 && new File(
											activity.cacheService
													.getFilePath(ci.fileName))
											.exists());

									if (fileAvailable) {
										activity.cacheService.setRetain(
												uri, true);
									} else {
										activity.cacheService.setStatus(
												uri,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								// The state used for the download and stop decisions below is read
								// from the CacheItem fetched at the top of this iteration.
								CacheItem.CacheState curstate = ci.state;

								// A QUEUED entry starts downloading only when the network allows
								// it and the item is a downloadable track that is not a live
								// stream.
								if (downloadAllowed
										&& curstate == CacheItem.CacheState.QUEUED) {

									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);

									}
								} else if ((curstate == CacheItem.CacheState.PLAYING || curstate == CacheItem.CacheState.STREAMING)
										&& (!playingCurrentList || !thisIsCurrentItem)) {
									// An entry still marked PLAYING or STREAMING that is no longer
									// the current item of the list the service plays is set to
									// STOPPED, which clears a stale indicator after the track has
									// moved on.
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// Copies the service's state onto the current item's entry: STREAMING
							// or PLAYING while playing, PAUSED while paused.
							if (playingCurrentList && thisIsCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
								} else {
									// Neither playing nor paused: this item is left alone and does
									// not mark the list as changed.
									continue;
								}

								playlistChanged = true;
							}
						}
					}
				} else {

					// Without the audio service the same retention rules run, but playback states
					// are not touched.
					count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {

							String uri = item.uri;

							if (activity.cacheService.hasEntry(uri)) {
								CacheItem ci = activity.cacheService
										.getItem(uri);

								if (ci.retain) {

									boolean fileAvailable = (cacheAllowed
											&& activity.cacheService != null && ci.fileName != null
											&& ci.fileName.length() > 0 && new File(
											activity.cacheService
													.getFilePath(ci.fileName))
											.exists());

									if (!fileAvailable) {
										activity.cacheService.setRetain(
												uri, false);
										playlistChanged = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

									boolean fileAvailable = (cacheAllowed
											&& activity.cacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0 && new File(
											activity.cacheService
													.getFilePath(ci.fileName))
											.exists());

									if (fileAvailable) {
										activity.cacheService.setRetain(
												uri, true);
									} else {
										activity.cacheService.setStatus(
												uri,
												CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService == null) {

				}
			}

			// Boxed because the raw AsyncTask passes results to onPostExecute as Object.
			return Boolean.valueOf(playlistChanged);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Object obj) {
			boolean playlistChanged = ((Boolean) obj).booleanValue();

			// A cancelled task never touches the views, and the adapter is redrawn only when the
			// scan changed at least one entry.
			if (!isCancelled() && playlistChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Receives the AudioService broadcasts registered in onStart (state, position, now-playing
	 * text, track change, error). Every broadcast is ignored unless the service is playing this
	 * activity's playlist, so another screen's playback never changes this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("syvito.somaligabay.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("syvito.somaligabay.extra.STATE");
				intent.getIntExtra(
						"syvito.somaligabay.extra.PLAYER_TYPE",
						0);

				// valueOf needs the extra to hold the exact name of a PlaybackState constant; a
				// null or unknown name throws.
				AudioService.PlaybackState newState = AudioService.PlaybackState
						.valueOf(stateString);
				switch (newState) {
				// Preparing: shows the new title, switches to the pause button, and resets the
				// seek bar and elapsed time to zero before the new track starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");
					break;
				// Paused: shows the play button and starts blinking the elapsed-time label, which
				// keeps going until a Playing, Preparing or Stopped state stops it.
				case Paused:

					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;
				// refreshPlaybackUi re-reads duration and position from the service and restarts
				// the one-second progress updates.
				case Playing:

					refreshPlaybackUi();

					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					// The seek bar reference is dropped in onStop, so it is looked up again before
					// being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setCurrentTime("0:00");

					updatePlayPauseButtons(false);
					stopBlinking();

					// The title is cleared unless it already shows the no-track text, so that
					// placeholder stays after a stop.
					if (statusText != null
							&& !statusText.equals(Audio49162.this
									.getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}

				// After any state change the rows are redrawn so per-track indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("syvito.somaligabay.broadcast.POSITION_CHANGED"
					.equals(action)) {

				// The position extra sets both the seek bar and the elapsed-time label; with no
				// seek bar bound the update is dropped.
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"syvito.somaligabay.extra.SEEK_POSITION",
									0);

					seekBar.setProgress(position);

					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String nowPlayingText = intent
						.getStringExtra("syvito.somaligabay.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the no-track string; non-empty text is blanked instead
				// when the service is stopped and the title is not already the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio49162.this
							.getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText
									.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("syvito.somaligabay.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("syvito.somaligabay.broadcast.ERROR".equals(action)) {

				String errorMessage = intent
						.getStringExtra("syvito.somaligabay.extra.ERROR_MESSAGE");

				// An error replaces the title only when a message is supplied.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies results from Audio49162_PlaylistManager: a loaded or expanded playlist replaces the
	 * current one, a missing saved playlist starts an expansion, and an expansion error collapses
	 * the refresh action view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {

				// Computed before playlist is replaced: the service counts as sharing this list
				// when it has no list or its list matches the old one, and only then is it handed
				// the new list further down.
				boolean audioServiceHadSharedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				// Modes are captured before the swap so the new playlist keeps the user's shuffle
				// and repeat choice instead of whatever the loaded file carried.
				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getShuffleMode();

				Playlist newPlaylist = Audio49162_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {

					playlist = newPlaylist;

					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;

					// syncSharedPlaylist may move the service's current track index into the new
					// list before the adapter redraws it.
					syncSharedPlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded list is saved back right away; the expand path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends instead.
					savePlaylist();

					if (audioServiceHadSharedPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// If the service is paused on this list, the elapsed-time label starts
					// blinking again to show the paused state.
					if (audioService != null
							&& isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {

						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No saved playlist is available, so one is built from the resource arrays through
				// the manager.
				expandPlaylist();
			} else if ("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same sharing test as in the loaded case, taken before playlist is replaced.
				boolean audioServiceHadSharedPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService
								.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode rmode = getRepeatMode();
				Playlist.ShuffleMode smode = getShuffleMode();

				Playlist newPlaylist = Audio49162_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;

					playlist.repeatMode = rmode;
					playlist.shuffleMode = smode;

					syncSharedPlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioServiceHadSharedPlaylist) {

						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Expansion has finished, so the refresh action view is collapsed whether or not a
				// playlist came back.
				hideRefreshAction();
			} else if ("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.ERROR"
					.equals(action)) {

				// This local hides the statusText field, so the track title is not changed by this
				// branch.
				String statusText = intent
						.getStringExtra("syvito.somaligabay.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
					// Only an expansion error collapses the refresh action view; saving and
					// loading errors change nothing on screen.
					case ERROR_EXPANDING:

						hideRefreshAction();
					case ERROR_SAVING:

					case ERROR_LOADING:

						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and ringtone-error broadcasts sent after
	 * SetRingtoneService runs; neither branch acts on the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("syvito.somaligabay.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("syvito.somaligabay.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	private static boolean initialized = true;

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Holds -1 until onCreate fills it from AppInfo.getAppId; it is later passed to
	 * AppInfo.getAppName to build fallback share text.
	 */
	int defaultArtRes = -1;

	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog and filled from the
	 * trackInfo fields in onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * The track-info dialog contents are kept in these fields and saved in the instance-state
	 * bundle, so an open dialog can be shown again with the same text and scroll position after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it is non-null while the progress dialog is up, and
	 * restoring it in onCreate marks the dialog as showing.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info task; cancelled when the progress dialog is cancelled and when the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Value recorded by the stream info error callback for codes -1 and -3;
	 * isDifferentFromLastHtml compares a stream's uri against it so a stream that failed is not
	 * fetched again.
	 */
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;

	/**
	 * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh action view.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog is up; cleared by that dialog's OK and cancel handlers and
	 * saved across recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * The list shown and played here; onServiceConnected may replace it with the service's
	 * instance when both are the same playlist.
	 */
	private Playlist playlist;

	/**
	 * When true, the first track starts once both the playlist and the service are available;
	 * onCreate sets it false.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
	 */
	private boolean configChanging;

	/**
	 * True when the track resource arrays need expansion by the playlist manager rather than a
	 * direct build in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Audio49162.PlaylistCacheTask cacheTask;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataLoader activeCacheTask;

	/**
	 * Looked up again in refreshPlaybackUi and dropped in onStop.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Local broadcasts stay inside this process; all three receivers are registered in onStart and
	 * unregistered in onStop.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Request code carried through the asynchronous permission flow: 1 ringtone, 2 notification, 3
	 * alarm; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Playlist index of the track the pending request applies to; -1 when nothing is pending.
	 */
	private int pendingPermissionKind = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * One toast reused by showMessage, so each new message updates the same toast.
	 */
	private Toast toast = null;
	/**
	 * Tint colors start at a fixed value and are replaced from the toolbar theme or palette color
	 * in applyToolbarColors; the shuffle and repeat indicators use secondaryColor for off and
	 * primaryColor for on.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Background color of the music controls from the last palette swatch.
	 */
	private int swatchColor;
	/**
	 * serviceBound and bindingInProgress together keep onStart from binding twice; onStop resets
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private AudioService audioService;
	/**
	 * Set and cleared by the cacheConnection callbacks.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Each of these flags gates both adding a context menu entry and handling its selection.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Whether the share menu item is shown as an always-visible action; when false the item is
	 * removed.
	 */
	private boolean shareActionShown = false;
	/**
	 * Copy of the text last passed to setTrackTitle; saved across recreation and compared with the
	 * no-track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Current phase of the blinking elapsed-time label, flipped by the blinker runnable.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there; task
	 * callbacks use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once consumed.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
		return getString(R.string.Audio49162_activity_title);
	}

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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires the control buttons, restores track-info and menu state from the bundle, then either
	 * asks the playlist manager to load an expandable playlist or builds a fixed one from
	 * resources. The service binding and receivers are set up later in onStart, so the playlist
	 * may arrive before or after the service connects.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio49162_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// setInflatedId(-1) leaves the inflated controls with their own ids, so the lookups
			// below by R.id.play and the others find them.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);

			View inflated = stub.inflate();
			if (inflated == null) {

				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up lazily here and again in updatePlayPauseButtons, so either one
		// can run first.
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

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler view is used without a null check, so audio_main must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtRes == -1) {
			defaultArtRes = AppInfo.getAppId(this);
		}

		boolean showingTrackInfo = false;

		// A restored trackInfoItem means an info fetch was in progress, which also counts as
		// showing track info for the load age chosen below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

			AudioItem trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}
			this.trackInfoItem = trackInfoItem;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			// Passing the restored text through setTrackTitle puts it back in the view, so the
			// title survives rotation.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading or expanding, this instance starts the work;
		// otherwise it waits for the manager's broadcast.
		if (!Audio49162_PlaylistManager.isLoadingOrExpanding(this)) {

			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio49162_track_types,
					R.array.Audio49162_track_files);

			if (this.playlistExpandable) {

				needRefreshAction = true;

				// Max age is 0 while track info is shown (the local flag also covers a restored
				// trackInfoItem), otherwise 86,400,000 ms, which is 24 hours; it is sent as
				// MAX_AGE_MILLISECS.
				long playlistMaxAge = (this.showingTrackInfo || showingTrackInfo) ? 0
						: 86400000L;

				loadPlaylistWithMaxAge(playlistMaxAge);
			} else {

				// A non-expandable list is built right away from the four resource arrays, using
				// the same folder, modes and id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Audio49162/playlist_12";
				expander = expander.fromResources(
						this, R.array.Audio49162_track_files,
						R.array.Audio49162_track_titles,
						R.array.Audio49162_track_descriptions,
						R.array.Audio49162_track_types);

				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();

				playlist = expander.build();

				refreshAdapter();
			}
		} else {

			// Another load is running: on a fresh start only expandability is recomputed, and on
			// recreation the restored flags are kept.
			if (savedInstanceState == null) {

				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio49162_track_types,
						R.array.Audio49162_track_files);

				needRefreshAction = this.playlistExpandable;
			}

			// An expansion still in flight shows the refresh action view again.
			if (Audio49162_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (wm != null) {

			final Display display = wm.getDefaultDisplay();

			if (display != null) {
				lastRotation = display.getRotation();
			}
		}

		// Passing -1 makes applyToolbarColors take its color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Chooses a primary tint (spectrumColor, or the toolbar theme's primary color when it is -1,
	 * or the current field when there is no toolbar theme) and a secondary tint from the theme,
	 * then tints the transport buttons and time labels with the primary and the shuffle and repeat
	 * indicators with the secondary.
	 */
	private void applyToolbarColors(final int spectrumColor) {
		int primaryColor;

		if (spectrumColor == -1) {

			final int toolbarThemeResId = ThemeUtils
					.getThemeResId(this, R.attr.toolbar_theme);

			if (toolbarThemeResId != 0) {

				final Context toolbarTheme = ThemeUtils
						.getThemedContext(this, toolbarThemeResId);

				primaryColor = ThemeUtils
						.getPrimaryColor(toolbarTheme);
			} else {

				primaryColor = this.primaryColor;
			}
		} else {
			primaryColor = spectrumColor;
		}

		this.primaryColor = primaryColor;

		// Without a toolbar theme the secondary tint equals the primary.
		int secondaryColor = primaryColor;

		final int toolbarThemeResId = ThemeUtils
				.getThemeResId(this, R.attr.toolbar_theme);

		if (toolbarThemeResId != 0) {

			final Context toolbarTheme = ThemeUtils.getThemedContext(this,
					toolbarThemeResId);

			secondaryColor = ThemeUtils.getSecondaryColor(
					toolbarTheme, primaryColor);
		}

		this.secondaryColor = secondaryColor;

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * A swatch of -1 means no swatch: the controls' background stays as it is but the tints are
	 * still applied.
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatch,
			final int spectrumColor) {

		if (swatch != -1) {

			this.swatchColor = swatch;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(spectrumColor);
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		String eventName = ("Audio".toLowerCase() + "_event");
		return eventName;
	}

	/**
	 * Binds to AudioService and registers the three local receivers; each step checks its flag or
	 * field first, so a second onStart without an onStop does not bind or register twice.
	 * refreshPlaybackUi runs before the binding completes, so it first shows the no-track state
	 * and is run again from onServiceConnected.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingInProgress) {

			bindingInProgress = true;

			// The START action with BIND_AUTO_CREATE creates the service if needed;
			// audioConnection fills audioService once it connects.
			Intent intent = new Intent(
					"syvito.somaligabay.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE",
					0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {

			IntentFilter audioServiceFilter = new IntentFilter(
					"syvito.somaligabay.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("syvito.somaligabay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("syvito.somaligabay.broadcast.POSITION_CHANGED");
			audioServiceFilter
					.addAction("syvito.somaligabay.broadcast.TRACK_CHANGED");
			audioServiceFilter
					.addAction("syvito.somaligabay.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {

			IntentFilter setRingtoneFilter = new IntentFilter(
					"syvito.somaligabay.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter
					.addAction("syvito.somaligabay.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistReceiver == null) {

			IntentFilter playlistManagerFilter = new IntentFilter(
					"syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter
					.addAction("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter
					.addAction("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter
					.addAction("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter
					.addAction("syvito.somaligabay.Audio49162.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						playlistManagerFilter);
			}
		}

		refreshPlaybackUi();

	}

	/**
	 * Coming back from the background re-reads the manager's status: EXPANDED runs a new expansion
	 * and SAVED reloads the saved file with the 24-hour max age.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			AdManager.refresh();

			PlaylistStatus status = Audio49162_PlaylistManager
					.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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
	 * Saves the scroll position and player state every time the screen leaves the foreground.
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
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * onStart: cancels the cache task, unbinds the service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable
				&& !Audio49162_PlaylistManager.isSavingOrExpanding(this)) {

			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		// Dropping these references makes setTrackTitle and the position handling look the views
		// up again on the next start.
		trackTitleView = null;
		seekBar = null;

		stopBlinking();
		hideRefreshAction();
	}

	/**
	 * Cancels a running info fetch and drops the service reference; the binding itself is released
	 * in onStop.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; the retained object still comes from the base class.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes each value that onCreate restores, under the same keys; the scroll position is read
	 * live from the open info dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {

			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Puts a playlist built from the expander settings into the manager's current-playlist slot,
	 * then starts the manager's EXPAND action with the resource array ids and the JSON file name.
	 * SAVE_AFTER_EXPANDING asks the manager to persist the result, and PlaylistManagerReceiver
	 * handles the PLAYLIST_EXPANDED broadcast.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"syvito.somaligabay.Audio49162.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio49162_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.folder = "Audio49162/playlist_12";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio49162_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio49162_track_files);

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio49162_track_titles);
		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio49162_track_descriptions);

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio49162_track_types);

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.FILENAME",
				"Audio49162_playlist.json");

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showRefreshAction();
	}

	// Hands the given playlist to the audio service, keeping the current track if the service already plays it.
	private void syncSharedPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldSharedPlaylist = audioService.getPlaylist();

			if (oldSharedPlaylist != null) {

				// When the service's list equals the current one the index is left as it is;
				// otherwise it must at least be the same playlist, or the service keeps its own
				// list untouched.
				if (!oldSharedPlaylist.isEqualTo(playlist)) {

					if (!oldSharedPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The old index is kept only if it still points at the track the service
					// reports; otherwise that track is searched for in the new list with indexOf
					// and then by uri. For example, old index 3 pointing at another track while
					// the service's track sits at index 5 of the new list gives 5.
					int ix = oldSharedPlaylist.getCurrentIndex();

					if (ix == -1
							|| !AudioItem.areSame(
									oldSharedPlaylist.getItem(ix),
									audioService.getCurrentItem())) {

						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							ix = newPlaylist.indexOf(currentItem);
							if (ix == -1) {

								ix = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							ix = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(ix)) {
						newPlaylist.setCurrentIndex(ix);
					}
				}

				// Copies the service's playback state into the new list so saveListPosition can
				// record it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the PlaylistAdapter the first time, otherwise swaps in the current playlist, then
	 * restores the saved scroll position and, when a service is bound, runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio49162);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// An AutoPlayTrack index plays only when the service is stopped, or paused on a
			// different list, so a track already paused on this list is not restarted; the request
			// is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean audioServiceHasSharedPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !audioServiceHasSharedPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {

				boolean audioServiceHasSharedPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !audioServiceHasSharedPlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int ix) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (ix < 0) {
			return;
		}

		playTrack(ix);

		getEventName();
		getActivityTitleForAnalytics();

		Analytics.logEvent("Audio", "Play",
				"Audio49162");
	}

	/**
	 * Sets ix on the local list, hands that list to the service and starts the service's play
	 * action for index ix. The item is looked up through the adapter, so with no adapter, no item
	 * at ix or no service nothing plays, though the list's index has already moved.
	 */
	private void playTrack(int ix) {

		if (playlist != null) {
			playlist.setCurrentIndex(ix);
		}

		AudioItem item = null;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(ix);
		}

		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			// Turning auto-resume off makes the service start the chosen track rather than resume
			// something else.
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX", ix);

			this.startService(intent);

			// Forces setTrackTitle to look the title view up again.
			trackTitleView = null;

			// If the service is not bound yet, binding with the same intent lets
			// onServiceConnected refresh the UI; otherwise the UI is refreshed now.
			if (!serviceBound) {

				bindingInProgress = true;

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position lives separately
	 * in getPreferences.
	 */
	private SharedPreferences getPlayerPreferences() {

		return this.getSharedPreferences(
				"syvito.somaligabay.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local list, updates the indicator, stores it so
	 * getRepeatMode returns it after a restart, and shows message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the stored value is there for the next
				// getRepeatMode call.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, reshuffling when SHUFFLE is
	 * chosen, then updates the indicator, stores the mode and shows message when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		Playlist otherPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			otherPlaylist = audioService.getPlaylist();
		}

		if (otherPlaylist != null) {
			otherPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service's list is reshuffled only when hasSameOrder reports a different
					// order from the freshly shuffled local list.
					if (!otherPlaylist.hasSameOrder(playlist)) {
						otherPlaylist.shuffle();
					}
				} else {
					otherPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPlayerPreferences();

		if (preferences != null) {

			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {

				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showMessage(message);
		}
	}

	/**
	 * The stored value comes first; loadSavedRepeatMode defaults to OFF whenever preferences
	 * exist, so the playlist and service fallbacks are reached only when getPlayerPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();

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
	 * Same rule as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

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

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// valueOf throws if the stored string is not the name of a RepeatMode constant.
			mode = Playlist.RepeatMode.valueOf(preferences.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			// valueOf throws if the stored string is not the name of a ShuffleMode constant.
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private void restoreListPosition() {

		SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// listIndex defaults to 0, the top of the list.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the player state and
	 * current index when a playlist exists, in the activity's own preferences.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION) {
				index = 0;

			}

			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {

						// playerState is dereferenced directly, so it must be set on every
						// playlist that reaches here.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is either promoted to an always-visible action or removed; the refresh item
	 * is kept only when needRefreshAction is set, and its reference is stored so showRefreshAction
	 * can expand it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}

		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {

			refreshMenuItem = menu.findItem(R.id.refresh);

			// Applies a refresh request that was made before the menu existed.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the submenu items that match the current shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem subitem = submenu
						.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {

				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;

				switch (repeatMode) {

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem subitem = submenu.findItem(id);

				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Leaving handled false lets the superclass also see the item.
		boolean handled = true;

		int id = item.getItemId();
		switch (id) {

		case R.id.goto_current_track: {

			// Shows only a toast; the list is not scrolled.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			break;
		}

		case R.id.refresh: {
			// The scroll position is saved first so refreshAdapter can return to it after the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();

			Analytics.logEvent("Audio", "Refresh",
					"Audio49162");
			break;
		}

		// After the shuffle mode changes, the item is still passed to the superclass.
		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}

		case R.id.repeat_mode_all: {
			// Repeat changes need a playlist; without one the item goes to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else
				handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else
				handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else
				handled = false;
			break;
		}

		case R.id.stop:
			if (audioService != null) {
				// Stop goes through the service's stop action and needs a bound service.
				this.startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			break;

		// Share text prefers the service's now-playing title followed by the track uri when it is
		// shareable; otherwise the playlist's current track is formatted by buildShareText; if the
		// text is still empty, the app name is used.
		case R.id.share: {
			String shareText = "";
			AudioItem track = null;

			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}

				track = audioService.getCurrentItem();

				if (track != null) {
					if (track.hasShareableUri()) {
						if (shareText.length() > 0)
							shareText += " ";
						shareText += track.uri;
					}
				}
			} else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					track = playlist.getCurrentItem();
					shareText = buildShareText(track);
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						AppInfo
								.getAppName(this, defaultArtRes));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			break;
		}

		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Most service-driven UI depends on this: true only with a bound service, a local playlist,
	 * and isSamePlaylist matching the service's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds a row's menu in which the item id carries the row index and the group id picks the
	 * action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected
	 * switches on the group.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int selectedId) {
		if (playlist == null || !playlist.isValidIndex(selectedId)) {
			return;
		}
		AudioItem selectedItem = playlist.getItem(selectedId);

		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, selectedId, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry also needs a device with telephony.
		if (ringtoneAllowed && isPhoneAvailable()) {
			menu.add(1, selectedId, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed) {
			menu.add(2, selectedId, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmAllowed) {
			menu.add(3, selectedId, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, selectedId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the playlist index. Groups 1 to 3 run the
	 * permission chain (write-settings, then storage, then setRingtoneOrSound); 4 shares; 6 opens
	 * track info; 11 to 19 are cache and playback actions on the chosen track.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int selectedId = menuItem.getItemId();

		// An item id of -1 carries no index, so it goes to the superclass.
		if (selectedId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId) {

		case 1: {
			if (ringtoneAllowed) {

				// Without write-settings access the system settings screen is opened first, and
				// onActivityResult resumes with the storage check.
				if (canWriteSettings()) {
					checkStoragePermissionAndSave(1, selectedId);
				} else {
					requestWriteSettingsPermission(1, selectedId);
				}
			}
			break;
		}

		case 2: {
			if (notificationAllowed) {

				if (canWriteSettings()) {
					checkStoragePermissionAndSave(2, selectedId);
				} else {
					requestWriteSettingsPermission(2, selectedId);
				}
			}
			break;
		}

		case 3: {
			if (alarmAllowed) {

				if (canWriteSettings()) {
					checkStoragePermissionAndSave(3, selectedId);
				} else {
					requestWriteSettingsPermission(3, selectedId);
				}
			}
			break;
		}

		case 4:

			if (shareAllowed) {
				Intent intent = null;

				if (playlist != null) {
					AudioItem track = playlist.getItem(selectedId);

					if (track != null) {
						String shareText = buildShareText(track);

						// An empty share text falls back to the app name.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to,
									AppInfo.getAppName(this, defaultArtRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);

					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 6: {
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.getItem(selectedId);
				if (trackInfoItem != null) {
					this.trackInfoItem = trackInfoItem;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts fetching info
					// for trackInfoItem.
					showDialog(3);
				}
			}
			break;
		}

		// Download then play: builds a PendingIntent for the service's PLAY action (track index,
		// playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
		// playlist) and gives it to the cache service to fire after the download.
		case 11: {
			if (playlist == null) {
				break;
			}

			AudioItem item2 = playlist.getItem(selectedId);

			// Live streams and items that are not downloadable cannot be cached.
			if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
				break;
			}

			// A fresh request code for each PendingIntent keeps an earlier one for the same action
			// from being reused with old extras, since PendingIntent matching ignores extras.
			int intentId = RequestCodes.next();

			Playlist cpl = playlist;
			String title = item2.title;

			Intent playAction = new Intent(
					"syvito.somaligabay.audio.action.PLAY", null, this,
					AudioService.class);

			playAction.putExtra("syvito.somaligabay.extra.TRACK_INDEX",
					selectedId);
			playAction.putExtra("syvito.somaligabay.extra.PLAYER_TYPE",
					0);

			if (cpl != null) {
				playAction.putExtra(
						"syvito.somaligabay.extra.PLAYLIST_ID",
						cpl.id);
			}

			playAction
					.putExtra(
							"syvito.somaligabay.extra.PLAYLIST_MANAGER_PREFIX",
							Audio49162_PlaylistManager.getActionPrefix());

			if (title != null && !title.isEmpty()) {
				playAction
						.putExtra("syvito.somaligabay.extra.TITLE", title);
			}

			Intent loadIntent = Audio49162_PlaylistManager.createLoadIntent(this,
					"Audio49162_playlist.json");

			int requestId = RequestCodes.next();

			PendingIntent loadPlaylistIntent = PendingIntent.getService(this,
					requestId, loadIntent, 0);

			playAction
					.putExtra(
							"syvito.somaligabay.extra.PLAYLIST_LOAD_INTENT",
							loadPlaylistIntent);

			PendingIntent pi = PendingIntent.getService(this, intentId,
					playAction, 0);

			if (pi != null) {
				// With no bound cache service the same request goes through the cache service's
				// DOWNLOAD action with the AUTOPLAY extras.
				if (cacheService != null) {

					cacheService.downloadFile(item2.uri, false,
							true, pi);
				} else {

					Intent cacheIntent = new Intent(
							"syvito.somaligabay.AudioCache.action.DOWNLOAD",
							null, this.getApplicationContext(),
							AudioCacheService.class);

					cacheIntent
							.putExtra(
									"syvito.somaligabay.extra.FROM_URI",
									item2.uri);
					cacheIntent
							.putExtra(
									"syvito.somaligabay.extra.AUTOPLAY",
									true);
					cacheIntent
							.putExtra(
									"syvito.somaligabay.extra.AUTOPLAY_INTENT",
									pi);

					this.startService(cacheIntent);
				}

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Audio", "Play",
						"Audio49162");
			} else {
				Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
			}
			break;
		}

		// Download only, without playing afterwards.
		case 12: {
			if (playlist == null) {
				break;
			}

			AudioItem item = playlist.getItem(selectedId);

			if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
				break;
			}

			if (cacheService != null) {
				cacheService.download(item.uri);
			} else {

				Intent cacheIntent = new Intent(
						"syvito.somaligabay.AudioCache.action.DOWNLOAD",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				cacheIntent.putExtra(
						"syvito.somaligabay.extra.FROM_URI",
						item.uri);
				cacheIntent.putExtra(
						"syvito.somaligabay.extra.AUTOPLAY", false);

				this.startService(cacheIntent);
			}
			break;
		}

		// Cancelling needs the bound cache service; without it nothing happens.
		case 13: {
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(selectedId);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}

		case 14: {
			playTrack(selectedId);
			getEventName();
			getActivityTitleForAnalytics();

			Analytics.logEvent("Audio", "Play",
					"Audio49162");
			break;
		}

		case 15:
			playTrack(selectedId);
			getEventName();
			getActivityTitleForAnalytics();

			Analytics.logEvent("Audio", "Play",
					"Audio49162");
			break;

		// Pause applies only when the chosen row is the current track of the list the service
		// plays.
		case 16: {

			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isSelectedTrack = playlist.isCurrentIndex(selectedId);
				if (isCurrentPlaylist && isSelectedTrack) {

					audioService.startPosition = 0;

					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		}

		// Stop has the same rule as pause: only the current track of the list the service plays.
		case 17: {

			if (audioService != null && playlist != null) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isSelectedTrack = playlist.isCurrentIndex(selectedId);
				if (isCurrentPlaylist && isSelectedTrack) {
					audioService.startPosition = 0;

					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					this.startService(intent);
				}
			}
			break;
		}

		// Resets the saved progress to 0 and, if the row is the track playing now, also seeks to
		// the start; the list is redrawn only if something was reset.
		case 18: {
			boolean handled = false;

			if (audioService != null && playlist != null) {

				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				boolean isSelectedTrack = playlist.isCurrentIndex(selectedId);
				if (isCurrentPlaylist && isSelectedTrack) {

					audioService.startPosition = 0;

					audioService.setAutoResume(false);

					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.setProgress2(
								playlist.getUri(selectedId), 0);
					}

					handled = true;
				} else if (cacheService != null) {
					cacheService.setProgress2(playlist.getUri(selectedId),
							0);
					handled = true;
				}

				if (handled) {

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		}

		// Deletes the cached file, directly or through the cache service's DELETE action.
		case 19: {
			if (playlist == null) {
				break;
			}

			AudioItem item = playlist.getItem(selectedId);

			if (item == null) {
				break;
			}

			if (cacheService != null) {
				cacheService.deleteFile(item.uri);
			} else {

				Intent cacheIntent = new Intent(
						"syvito.somaligabay.AudioCache.action.DELETE",
						null, this.getApplicationContext(),
						AudioCacheService.class);

				cacheIntent.putExtra(
						"syvito.somaligabay.extra.FROM_URI",
						item.uri);

				this.startService(cacheIntent);
			}
			break;
		}

		default:
			return super.onContextItemSelected(menuItem);
		}

		// Each handled group consumes the selection, even when its guard skipped the work.
		return true;
	}

	/**
	 * Records requestCode and kind as the pending request, then asks for WRITE_EXTERNAL_STORAGE
	 * (after a rationale dialog when the system says to show one), or, if already granted, sets
	 * the sound at once and clears the pending state. The requestCode doubles as the permission
	 * request code so onRequestPermissionsResult can map it back to a ringtone type.
	 */
	private void checkStoragePermissionAndSave(final int requestCode,
			final int kind) {
		pendingPermissionRequest = requestCode;
		pendingPermissionKind = kind;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio49162.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending request so nothing replays it
									// later.
									pendingPermissionRequest = -1;
									pendingPermissionKind = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionKind = -1;
							}
						});
			} else {

				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								pendingPermissionRequest);
			}
		} else {

			switch (requestCode) {
			case 1:
				setRingtoneOrSound(kind, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOrSound(kind, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOrSound(kind, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionKind = -1;
		}
	}

	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm; a denial or an empty result does
	 * nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String permissions[], final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneOrSound(pendingPermissionKind,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneOrSound(pendingPermissionKind,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneOrSound(pendingPermissionKind,
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingPermissionRequest = -1;
		pendingPermissionKind = -1;
	}

	/**
	 * Stores the pending request, then on confirmation opens the system write-settings screen for
	 * this package with request code 50, which onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType,
			final int trackId) {

		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionKind = trackId;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {

						case DialogInterface.BUTTON_POSITIVE: {

							Intent writeSettingsIntent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							writeSettingsIntent.setData(Uri
									.parse("package:syvito.somaligabay"));
							startActivityForResult(writeSettingsIntent, 50);

							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {

							pendingPermissionRequest = -1;
							pendingPermissionKind = -1;

							break;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {

						pendingPermissionRequest = -1;
						pendingPermissionKind = -1;
					}
				});
	}

	/**
	 * Before API 23 (M) there is no runtime grant for writing settings, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System
				.canWrite(this);
	}

	/**
	 * Called from the stream info callback: clears the fetch state, then on the handler's thread
	 * closes the progress dialog, fills the trackInfo fields from the item and the stream
	 * metadata, and opens the info dialog (id 2).
	 */
	void showTrackInfo(final AudioItem item,
			final ShoutcastInfo shoutcastInfo) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public final void run() {

				removeDialog(3);

				String line_separator = System.getProperty("line.separator");

				// With no metadata only the item title is shown and the stream section stays
				// empty; with metadata a non-empty song title is added after a blank line, and the
				// stream section lists status, listeners, peak, max and bitrate, one per line.
				if (shoutcastInfo == null
						|| shoutcastInfo == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					if (shoutcastInfo.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + line_separator
								+ line_separator + shoutcastInfo.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = getString(
							shoutcastInfo.status != 0 ? R.string.metadata_status_online
									: R.string.metadata_status_offline)
							+ line_separator
							+ getString(
									R.string.metadata_current_listeners,
									shoutcastInfo.currentListeners,
									shoutcastInfo.uniqueListeners)
							+ line_separator
							+ getString(
									R.string.metadata_peak_listeners,
									shoutcastInfo.peakListeners)
							+ line_separator
							+ getString(
									R.string.metadata_max_listeners,
									shoutcastInfo.maxListeners)
							+ line_separator
							+ getString(
									R.string.metadata_bitrate,
									shoutcastInfo.bitrate);
				}
				// Streams carry no artist, album or year here, so onPrepareDialog hides those
				// sections as empty.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				isDifferentFromLastHtml(item.uri);
			}
		});
	}

	/**
	 * False for null or for the value recorded by the last failed fetch, true otherwise; for
	 * example, after a failure records uri U, a second request for U returns false and the dialog
	 * opens with empty metadata.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		if (html == null) {
			return false;
		}
		if (!html.equals(lastBadHtml)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Dialog 2 wraps trackInfoView with an OK button; dialog 3 is an indeterminate progress dialog
	 * whose cancel stops the fetch. Both are managed dialogs, so removeDialog forces them to be
	 * built again on the next showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case 2: {
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();

			break;
		}

		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);

			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public final void onCancel(DialogInterface dialog) {

							// Cancelling tears down state only while a task is running; otherwise
							// the dialog just closes.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(3);
							}
						}
					});

			dialog = progressDialog;
			break;
		}

		default:

			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * For id 2, copies the trackInfo fields into the view and hides each heading, line and text
	 * whose value is empty; for id 3, starts the fetch for trackInfoItem with a stream, asset or
	 * remote info task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Nothing is filled when the dialog is not meant to be showing or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the no-title string instead.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			View headingView = trackInfoView
					.findViewById(R.id.description_heading);
			View lineView = trackInfoView.findViewById(R.id.description_line);

			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout and restores the saved
						// position.
						scrollView.post(new Runnable() {
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);

			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// With no item to fetch, the progress dialog is closed and a toast shown, posted so it
			// runs after this prepare call returns.
			if (this.trackInfoItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {

							removeDialog(3);

							Toast.makeText(Audio49162.this,
									R.string.no_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}

			final AudioItem item = this.trackInfoItem;

			// Live streams use StreamInfoTask unless the same uri failed last time, in which case
			// the info dialog opens with empty metadata.
			if (item.type.isLiveStream()) {
				if (isDifferentFromLastHtml(item.uri)) {

					this.trackInfoItem = item;

					StreamInfoTask.ResultCallback task = new StreamInfoTask.ResultCallback() {
						@Override
						public final void onResult(
								ShoutcastInfo shoutcastInfo) {
							showTrackInfo(item, shoutcastInfo);
						}

						@Override
						public final void onError(String html, int code) {
							// Only codes -3 and -1 record the value as bad; other errors leave it
							// so a later request fetches again.
							if (code == -3 || code == -1) {
								lastBadHtml = html;
							}
						}
					};

					StreamInfoTask streamInfoTask = new StreamInfoTask(
							task);

					trackInfoTask = streamInfoTask;

					streamInfoTask.execute(new String[] { item.uri });
				} else {

					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {

				this.trackInfoItem = item;

				// Shared callback for the asset and remote tasks: clears the fetch state, then on
				// the handler's thread closes the progress dialog and opens the info dialog with
				// the file's tags, or with the item's own title and description when no info came
				// back.
				TrackInfoListener task = new TrackInfoListener() {
					@Override
					public final void onTrackInfo(final TrackInfo audioInfo) {
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {

									removeDialog(3);

									if (audioInfo != null) {

										String line_separator = System
												.getProperty("line.separator");

										// The file's title replaces the item title only when
										// non-empty.
										if (audioInfo.title == null
												|| audioInfo.title
														.length() == 0) {
											trackInfoTitle = item.title;
											trackInfoDescription = item.description;
										} else {
											trackInfoTitle = audioInfo.title;

											trackInfoDescription = item.description;
										}

										trackInfoArtist = audioInfo.artist;
										trackInfoAlbum = audioInfo.album;
										trackInfoYear = audioInfo.year;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									} else {

										trackInfoTitle = item.title;
										trackInfoDescription = item.description;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								}
							});
						}
					}
				};

				// The asset path is prefixed with playlist.folder when one is set: "a.mp3" in
				// folder "audio" gives "audio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(
							task);

					trackInfoTask = assetInfoTask;

					try {
						String assetPath;
						String audioFolder;

						assetPath = item.uri;
						audioFolder = playlist != null ? playlist.folder : null;

						if (audioFolder != null && !"".equals(audioFolder)) {
							assetPath = audioFolder + "/" + assetPath;
						}

						// openFd throws IOException for a missing asset or one stored compressed;
						// the catch clears the fetch state and shows an error toast.
						AssetFileDescriptor afd = getAssets().openFd(
								assetPath);
						assetInfoTask.execute(new AssetFileDescriptor[] { afd });

					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {

									removeDialog(2);

									Toast.makeText(Audio49162.this,
											R.string.error_could_not_get_track_info,
											Toast.LENGTH_LONG).show();
								}
							});
						}
					}
				} else {

					// Items that are not assets are read from their uri.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
							task);

					trackInfoTask = remoteInfoTask;

					remoteInfoTask.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Return from the write-settings screen (code 50): if the permission is now granted the
	 * pending request goes on to the storage check, otherwise it is dropped; the result code is
	 * not consulted because canWriteSettings is checked directly.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1
						&& pendingPermissionKind != -1) {
					checkStoragePermissionAndSave(pendingPermissionRequest,
							pendingPermissionKind);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionKind = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks external storage, the playlist, the index and the track type in that order, each
	 * failure showing its own toast, then starts SetRingtoneService with the item, its folder and
	 * the ringtone type.
	 */
	private void setRingtoneOrSound(int ix, int ringtoneType) {

		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(ix)) {
					item = playlist.getItem(ix);
				}

				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Ringtones need telephony; notification and alarm sounds do not.
						if (isPhoneAvailable()
								|| ringtoneType != RingtoneManager.TYPE_RINGTONE) {

							Intent intent = new Intent(this,
									SetRingtoneService.class);

							intent.putExtra(
									"syvito.somaligabay.SetRingtoneService.AUDIO_ITEM",
									item);

							intent.putExtra(
									"syvito.somaligabay.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);

							intent.putExtra(
									"syvito.somaligabay.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);

							this.startService(intent);

							return;
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					} else {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

				} else {

					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Any type other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;

		switch (ringtoneType) {

		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:

			throw new IllegalArgumentException("Invalid type: "
					+ String.valueOf(ringtoneType));
		}
		return name;
	}

	/**
	 * Only MEDIA_MOUNTED counts; storage mounted read-only is rejected.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Builds the title, then the non-empty artist, album and year in parentheses separated by
	 * commas, then the uri when it is shareable, and wraps the result in the listening_to string.
	 * For example, title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". With
	 * no title only the uri is used.
	 */
	private String buildShareText(AudioItem item) {
		String sharedText = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				String itemArtist = item.artist;
				if (itemArtist != null && itemArtist.length() > 0) {
					hasArtist = true;
				}

				String itemAlbum = item.album;
				if (itemAlbum != null && itemAlbum.length() > 0) {
					hasAlbum = true;
				}

				String itemYear = item.year;
				if (itemYear != null && itemYear.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					String metadataText = itemTitle + " (";

					if (hasArtist) {
						metadataText += itemArtist;

						if (hasAlbum) {
							metadataText += ", " + itemAlbum;

							if (hasYear) {
								metadataText = metadataText + ", " + itemYear;
							}
						} else if (hasYear) {
							metadataText = metadataText + ", " + itemYear;
						}
					} else if (hasAlbum) {
						metadataText += itemAlbum;

						if (hasYear) {
							metadataText = metadataText + ", " + itemYear;
						}
					} else {
						if (hasYear) {
							metadataText += itemYear;
						}
					}

					metadataText += ")";

					itemTitle = metadataText;
				}

				if (item.hasShareableUri()) {
					if (itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.uri;
				}

				sharedText = itemTitle;

			} else {

				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					sharedText = item.uri;
				}
			}
		}

		sharedText = getString(R.string.listening_to, sharedText);

		return sharedText;
	}

	/**
	 * Play hands the list to the service and plays its current index; prev and next go through the
	 * service only when it plays this list, otherwise they just move the local index and redraw;
	 * shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				// Without a playlist index 0 is sent.
				intent.putExtra("syvito.somaligabay.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex()
								: 0);
				intent.putExtra("syvito.somaligabay.extra.PLAYER_TYPE",
						0);

				this.startService(intent);

				getEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Audio", "Play",
						"Audio49162");
			}

			return;
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}
			return;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				this.startService(intent);
			}
			return;
		} else if (id == R.id.prev) {
			// When the service plays another list, only the local index moves and no playback
			// starts.
			if (isPlayingThisPlaylist()) {

				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());

				this.startService(intent);
			} else if (playlist != null) {

				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {

				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());

				this.startService(intent);
			} else if (playlist != null) {

				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			return;
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			return;
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}

			return;
		} else {
			return;
		}
	}

	/**
	 * On connect takes the service from the binder, refreshes the UI and reconciles playlists: a
	 * service with an empty list receives this one, and a matching one replaces the local instance
	 * so both share it; any pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {

				Playlist sharedPlaylist = audioService.getPlaylist();
				// An empty or missing service list is replaced by the local one; a different
				// non-empty list is left playing.
				if (sharedPlaylist == null || sharedPlaylist.size() == 0) {

					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(sharedPlaylist)) {

					// Taking the service's instance lets index changes made by the service show up
					// in this adapter.
					playlist = sharedPlaylist;

					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						((PlaylistAdapter) adapter).setPlaylist(playlist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// selectFile picks the shared cache file first, then this screen's own cache file is
			// merged into it and deleted.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio49162_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			activeCacheTask = null;
		}
	};

	/**
	 * Expands the refresh item's action view, or, when the menu is not built yet, records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar, then resets everything to the no-track state unless the service plays
	 * this list; otherwise sets max, position, times and title from the service, restarts the
	 * one-second progressUpdater while playing, and installs the seek listener.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService == null || !isPlayingThisPlaylist()) {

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

				seekBar.setMax(audioService.getDuration());

				// The title is taken from the service only when no title view is cached, no title
				// was set, or the placeholder is shown, so an error message shown earlier stays.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				// A position of -1 means none and is shown as 0:00; a duration of -1 is handled
				// the same way below.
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

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}

			} else {

				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// Only user drags seek, and only on this list; progress set by code also
					// reaches this listener and is ignored.
					if (fromUser && audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * MAX_AGE_MILLISECS tells the manager how old the saved JSON may be; PlaylistManagerReceiver
	 * handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED result.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		Intent intent = new Intent(
				"syvito.somaligabay.Audio49162.PlaylistManager.action.LOAD", null, this,
				Audio49162_PlaylistManager.class);

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.FILENAME",
				"Audio49162_playlist.json");

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);

		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, which is set before
	 * the SAVE action starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"syvito.somaligabay.Audio49162.PlaylistManager.action.SAVE", null, this,
				Audio49162_PlaylistManager.class);

		intent.putExtra(
				"syvito.somaligabay.PlaylistManager.extra.FILENAME",
				"Audio49162_playlist.json");

		Audio49162_PlaylistManager.setCurrentPlaylist(playlist);

		this.startService(intent);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// When showPlayButton is true the play button is hidden and pause shown; it is true only
		// while playing this list, so isPlaying true with the service on another list still shows
		// play.
		boolean showPlayButton = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {

			if (showPlayButton) {

				playButton.setVisibility(View.GONE);
			} else {

				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {

			if (showPlayButton) {

				pauseButton.setVisibility(View.VISIBLE);

			} else {

				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the indicator with the primary color; SEQUENTIAL and any other mode set the
	 * shuffle icon with the secondary tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {

			case SEQUENTIAL:
				shuffleButton
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);

				break;

			case SHUFFLE:

				shuffleButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleButton
						.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the primary tint, OFF
	 * and other modes with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatButton != null) {

			switch (mode) {

			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatButton.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}

		}
	}

	/**
	 * Empty or null messages are skipped.
	 */
	private void showMessage(String message) {

		if (message == null || message.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText records the title even when the view is missing, so it can be saved and compared
	 * later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Needs both the blinker and the time label; stops blinking and leaves the label visible so it
	 * is not stuck invisible.
	 */
	private void stopBlinking() {
		if (blinker == null) {
			return;
		}
		if (currentTimeView == null) {
			return;
		}

		blinker.stop();

		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Self-rescheduling one-second tick that copies the service position to the seek bar and
	 * clock, ending once the service stops playing or either reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();

			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				// setProgress clamps -1 to the bar's minimum of 0.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	/**
	 * The Blinker runs this runnable; each run flips the elapsed-time label between visible and
	 * invisible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView == null) {
				return;
			}

			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			} else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}

			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Overridden without calling the superclass, so leaving via the home key adds no extra
	 * behavior here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
}
