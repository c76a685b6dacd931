/*
 * Downloads one URL per queued intent into a file and reports each stage as a local broadcast:
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries a copy of the
 * request's extras. onStartCommand runs for every intent as it arrives, while onHandleIntent works
 * through the queue one intent at a time. The volatile fields fromUri, timestamp and cancelled are
 * shared between the two, so a cancel request can be matched against the download in progress.
 * Cancelling sets a flag on the ProgressBroadcaster, whose onProgress hands that flag back to
 * HttpDownloader during the transfer.
 */
package syvito.somaligabay;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Created in onCreate; every broadcast from this service and from ProgressBroadcaster is sent
	 * through it.
	 */
	LocalBroadcastManager broadcastManager;
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	ProgressBroadcaster progressListener;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null
					&& action
							.equals("syvito.somaligabay.FileDownloader.action.CANCEL")) {
				// Make sure cancel is for this fromUri.
				String uri = intent
						.getStringExtra("syvito.somaligabay.extra.FROM_URI");
				long t = intent.getLongExtra(
						"syvito.somaligabay.extra.TIMESTAMP", 0);
				// A cancel is stale when both timestamps are set and the cancel is older; for
				// example, a cancel stamped 100 is ignored while a download stamped 200 is
				// running. If either timestamp is 0, the cancel is never stale.
				boolean stale = t != 0 && timestamp != 0 && t < timestamp;
				// A null URI cancels whatever is running. An empty URI, or one that differs from
				// fromUri, never cancels.
				if (uri == null // Cancel all
						|| (uri.length() > 0 && uri.equals(fromUri) && !stale))
				{
					// This is a request to cancel the current download.
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					broadcastCancelled(fromUri, intent);
					// Need to do this to cancel the IntentService...
					stopSelf();
				}
			}
		}
		// Cancel intents are still handed to the base class, just like any other intent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Get parameters.
		fromUri = intent
				.getStringExtra("syvito.somaligabay.extra.FROM_URI");
		timestamp = intent.getLongExtra(
				"syvito.somaligabay.extra.TIMESTAMP", 0);
		String toPath = intent
				.getStringExtra("syvito.somaligabay.extra.TO_PATH");
		String acceptHeader = intent
				.getStringExtra("syvito.somaligabay.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("syvito.somaligabay.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra(
				"syvito.somaligabay.extra.OVERWRITE", true);

		// Validate parameters.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		// Download the file at "fromUri" and place it at "toPath".
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked only after downloadFile returns, so CANCELLED is sent here
		// instead of DOWNLOADED.
		if (cancelled)
		{
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (file != null) // Downloaded.
		{
			String fromUriCopy = fromUri;
			String filePath = file.getAbsolutePath();

			// Broadcast "downloaded" event.
			Intent newIntent = new Intent();
			newIntent
					.setAction("syvito.somaligabay.FileDownloader.broadcast.DOWNLOADED");
			newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			// The request's extras are copied first, so the FROM_URI and TO_PATH put below replace
			// any caller values. TO_PATH becomes the resolved absolute path.
			if (intent != null)
				newIntent.putExtras(intent.getExtras());
			newIntent.putExtra(
					"syvito.somaligabay.extra.FROM_URI", fromUriCopy);
			newIntent.putExtra(
					"syvito.somaligabay.extra.TO_PATH", filePath);
			broadcastManager.sendBroadcast(newIntent);
		}
	}

	/**
	 * Download a file from the given HTTP URL and save it to disk.
	 */
	private File downloadFile(String fromUri, String toPath,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite, Intent intent) {
		if (fromUri == null || toPath == null)
			return null;

		// Determine file path.
		File file = new File(toPath);
		// When toPath is a directory, the name is guessed from the URL; for example, directory
		// /data/dl with a URL ending in a.pdf gives /data/dl/a.pdf.
		if (file.isDirectory()) {
			// Get filename from URI.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null)
				file = new File(file, filename);
			else {
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			}
		}
		// In this case no DOWNLOADING broadcast is sent, but onHandleIntent still reports
		// DOWNLOADED.
		if (!overwrite && file.exists())
			return file;

		// Keep Wi-Fi awake while downloading.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			// Download the file.
			if (wifiLock != null)
			{
				// Without reference counting, a single release undoes the acquire however many
				// times it ran.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (java.lang.UnsupportedOperationException e)
				{
					// Not critical if the lock can't be acquired.
					e.printStackTrace();
				}
			}

			String filePath = file.getAbsolutePath();
			
			// Broadcast "downloading" event.
			Intent newIntent = new Intent();
			newIntent
					.setAction("syvito.somaligabay.FileDownloader.broadcast.DOWNLOADING");
			newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			if (intent != null)
				newIntent.putExtras(intent.getExtras());
			newIntent.putExtra(
					"syvito.somaligabay.extra.FROM_URI", fromUri);
			newIntent.putExtra(
					"syvito.somaligabay.extra.TO_PATH", filePath);
			broadcastManager.sendBroadcast(newIntent);

			// Kept in a field so onStartCommand and onDestroy can flip its cancelled flag while
			// the transfer is running.
			progressListener = new ProgressBroadcaster(
					fromUri, new Intent(intent));
			HttpDownloader.DownloadProgressListener listener = progressListener;
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection urlConnection = HttpDownloader.openConnection(
					fromUri, acceptHeader, null, 30000, 60000);
			if (urlConnection != null) {
				if (unacceptableMimeTypes != null
						&& HttpDownloader.hasUnacceptableContentType(
								urlConnection, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so this is caught below and
					// broadcast as ERROR with this message.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpDownloader.download(
						urlConnection, file,
						listener);
			}

			return file;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
		} finally {
			// Runs on success, on an IOException, and on any exception thrown upward, so the lock
			// is not left held.
			if (wifiLock != null) {
				if (wifiLock.isHeld()) // note: this can be called before
										// acquire...
					wifiLock.release();
			}
		}

		return null;
	}

	/**
	 * Tells listeners a download stopped, with the request's extras and the URI.
	 */
	private void broadcastCancelled(String fromUri, Intent intent) {
		Intent newIntent = new Intent();
		newIntent
				.setAction("syvito.somaligabay.FileDownloader.broadcast.CANCELLED");
		newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (intent != null)
			newIntent.putExtras(intent.getExtras());
		newIntent.putExtra(
				"syvito.somaligabay.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Same as broadcastCancelled, but adds ERROR_MESSAGE, which may be null if the exception had
	 * no message.
	 */
	private void broadcastError(String fromUri, String error, Intent intent) {
		Intent newIntent = new Intent();
		newIntent
				.setAction("syvito.somaligabay.FileDownloader.broadcast.ERROR");
		newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		if (intent != null)
			newIntent.putExtras(intent.getExtras());
		newIntent.putExtra(
				"syvito.somaligabay.extra.FROM_URI", fromUri);
		newIntent.putExtra(
				"syvito.somaligabay.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Receives callbacks from HttpDownloader and turns each one into a PROGRESS broadcast carrying
	 * the bytes so far and the total.
	 */
	final class ProgressBroadcaster implements HttpDownloader.DownloadProgressListener {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		boolean cancelled;

		ProgressBroadcaster(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * For example, 100 MB total gives 5 MB and 10 MB gives the 2 MB floor. Before
		 * setTotalBytes is called the total is 0, so the result is 2 MB.
		 */
		@Override
		public final int getBufferSize() {
			// Use 5% of the total byte size, but at least 2MB.
			return Math.max((int) (0.05 * totalBytes), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				// Broadcast "progress" event.
				Intent newIntent = new Intent();
				newIntent
						.setAction("syvito.somaligabay.FileDownloader.broadcast.PROGRESS");
				newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				if (originalIntent != null)
					newIntent.putExtras(originalIntent.getExtras());
				newIntent
						.putExtra(
								"syvito.somaligabay.extra.FROM_URI",
								fromUri);
				newIntent
						.putExtra(
								"syvito.somaligabay.extra.PROGRESS_BYTES",
								progressBytes);
				newIntent
						.putExtra(
								"syvito.somaligabay.extra.TOTAL_BYTES",
								totalBytes);
				broadcastManager.sendBroadcast(newIntent);
			}
			// Once cancelled is set, PROGRESS broadcasts stop and true is returned to the
			// downloader.
			return cancelled;
		}

	}
}
