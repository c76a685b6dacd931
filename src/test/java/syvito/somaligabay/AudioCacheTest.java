/*
 * Runs the download cache against a local HTTP server inside Robolectric. Before each test a
 * server starts on a free loopback port. It serves a fixed 40000-byte body, an HTML page, a 500
 * error, and a slow track that pauses after 100 bytes until the test releases it. One local
 * broadcast receiver collects every downloader, cache, saver and loader broadcast into received.
 * Tests call onStartCommand or onHandleIntent directly, then await idles the main looper until the
 * broadcast keyed by FROM_URI or FILENAME arrives.
 */
package syvito.somaligabay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syvito.somaligabay.CacheItem.CacheState;

/** The download cache: FileDownloader over HTTP, AudioCacheService's intents, and the map file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * Prefix of the extra names the intents carry; FD and AC are the broadcast action prefixes of
   * FileDownloader and AudioCache.
   */
  private static final String X = "syvito.somaligabay.extra.";
  private static final String FD = "syvito.somaligabay.FileDownloader.broadcast.";
  private static final String AC = "syvito.somaligabay.AudioCache.broadcast.";
  /**
   * Body for every successful response. setUp fills it with (byte) i, so byte 300 holds 44, and a
   * truncated or reordered copy fails assertArrayEquals.
   */
  private static final byte[] BODY = new byte[40000];

  private Application app;
  private HttpServer server;
  private ExecutorService executor;
  private String base;
  /**
   * Filled by the receiver and scanned by matching, which locks the list while iterating, as
   * Collections.synchronizedList requires.
   */
  private final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
  /**
   * arrived opens once /slow.ogg has sent its first 100 bytes, and release lets it send the rest.
   * A latch can't be reset, so both are volatile and replaced mid-test, and the handler reads them
   * from a server thread.
   */
  private volatile CountDownLatch arrived = new CountDownLatch(1);
  private volatile CountDownLatch release = new CountDownLatch(1);

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    for (int i = 0; i < BODY.length; i++) BODY[i] = (byte) i;
    // Port 0 lets the system choose a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    // A cached pool gives each exchange its own thread, so a /slow.ogg handler blocked on release
    // doesn't hold up other requests.
    executor = Executors.newCachedThreadPool();
    server.setExecutor(executor);
    server.createContext("/track.ogg", ex -> send(ex, 200, "audio/ogg", BODY.length));
    server.createContext("/page", ex -> send(ex, 200, "text/html; charset=utf-8", BODY.length));
    server.createContext("/broken", ex -> send(ex, 500, "text/plain", 0));
    // Declares the full length, sends 100 bytes, then blocks for up to 10 seconds, so a download
    // is known to be mid-transfer when arrived opens.
    server.createContext("/slow.ogg", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/ogg");
      ex.sendResponseHeaders(200, BODY.length);
      OutputStream out = ex.getResponseBody();
      out.write(BODY, 0, 100);
      out.flush();
      arrived.countDown();
      try {
        release.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // Reached after release or when the 10-second wait runs out, and writes the rest of the
      // declared 40000 bytes.
      out.write(BODY, 100, BODY.length - 100);
      out.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();

    IntentFilter filter = new IntentFilter();
    // One receiver listens for all of these actions; tests pick out what they need by action and
    // key afterwards.
    for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
      filter.addAction(FD + a);
    }
    for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR"}) filter.addAction(AC + a);
    filter.addAction("syvito.somaligabay.AudioCacheSaver.broadcast.SAVED");
    filter.addAction("syvito.somaligabay.AudioCacheLoader.broadcast.LOADED");
    // Broadcasts that carry CATEGORY_DEFAULT match only if the filter lists it, while ones without
    // categories match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    // Counted down first, so a /slow.ogg handler still waiting returns at once instead of holding
    // its thread for up to 10 seconds.
    release.countDown();
    server.stop(0);
    executor.shutdownNow();
  }

  private static void send(HttpExchange ex, int code, String type, int length) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    // HttpServer reads -1 as no body and 0 as chunked, so an empty response must pass -1; the 500
    // reply relies on this.
    ex.sendResponseHeaders(code, length == 0 ? -1 : length);
    if (length > 0) ex.getResponseBody().write(BODY, 0, length);
    ex.close();
  }

  /**
   * Builds a FileDownloader start intent stamped 1000 that refuses text/html; the cancel test
   * compares its cancel timestamps against this 1000.
   */
  private Intent download(String uri, File to) {
    Intent intent = new Intent(app, FileDownloader.class);
    intent.putExtra(X + "FROM_URI", uri);
    intent.putExtra(X + "TO_PATH", to.getPath());
    intent.putExtra(X + "TIMESTAMP", 1000L);
    ArrayList<String> types = new ArrayList<>();
    types.add("text/html");
    intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", types);
    return intent;
  }

  /**
   * Against a download stamped 1000, cancels stamped 500 or naming another URI are ignored, and
   * one stamped 2000 for the same URI stops it.
   */
  private Intent cancel(String uri, long timestamp) {
    Intent intent = new Intent("syvito.somaligabay.FileDownloader.action.CANCEL");
    intent.putExtra(X + "FROM_URI", uri);
    intent.putExtra(X + "TIMESTAMP", timestamp);
    return intent;
  }

  /** Runs the main looper until count broadcasts of action about key (FROM_URI or FILENAME). */
  private Intent await(String action, String key, int count) throws InterruptedException {
    // LocalBroadcastManager delivers on the main looper, so it is idled on every pass; without
    // that, received would never fill.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      List<Intent> found = matching(action, key);
      // count is 1-based: a count of 2 returns the second matching broadcast, found.get(1).
      if (found.size() >= count) return found.get(count - 1);
      Thread.sleep(10);
    }
    fail("no " + action + " for " + key);
    // Never reached after fail, but the method still needs a return.
    return null;
  }

  private List<Intent> matching(String action, String key) {
    List<Intent> found = new ArrayList<>();
    synchronized (received) {
      for (Intent i : received) {
        if (action.equals(i.getAction())
            && (key.equals(i.getStringExtra(X + "FROM_URI"))
                || key.equals(i.getStringExtra(X + "FILENAME")))) {
          found.add(i);
        }
      }
    }
    return found;
  }

  @Test
  public void fileDownloaderDownloadsAndReportsHttpErrorsAndUnacceptableTypes() throws Exception {
    FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
    File to = new File(app.getCacheDir(), "track.ogg");
    String uri = base + "/track.ogg";
    downloader.onStartCommand(download(uri, to), 0, 1);

    Intent done = await(FD + "DOWNLOADED", uri, 1);
    assertEquals(to.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
    assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
    assertFalse(new File(to.getPath() + ".part").exists());
    // Only the first PROGRESS broadcast is checked, and for this body it already reports 40000 as
    // both progress and total.
    Intent progress = matching(FD + "PROGRESS", uri).get(0);
    assertEquals(BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
    assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));

    File page = new File(app.getCacheDir(), "page.ogg");
    // Both failing downloads share one target file with start ids 2 and 3, and neither may leave
    // page.ogg behind.
    downloader.onStartCommand(download(base + "/broken", page), 0, 2);
    downloader.onStartCommand(download(base + "/page", page), 0, 3);
    // The 500 is reported with its status code in the message. The page is refused because its
    // type, text/html with a charset parameter, still counts as the listed text/html.
    assertTrue(await(FD + "ERROR", base + "/broken", 1).getStringExtra(X + "ERROR_MESSAGE").contains("500"));
    assertEquals("Unacceptable content-type.",
        await(FD + "ERROR", base + "/page", 1).getStringExtra(X + "ERROR_MESSAGE"));
    assertFalse(page.exists());
  }

  @Test
  public void fileDownloaderCancelsOnlyItsOwnCurrentDownload() throws Exception {
    // a cancel for another URI, or older than the download, lets it finish
    FileDownloader downloader = Robolectric.setupService(FileDownloader.class);
    File to = new File(app.getCacheDir(), "slow.ogg");
    // The query suffixes ?1 and ?2 reach the same /slow.ogg handler but give the two halves
    // distinct FROM_URI keys, so broadcasts from the first half can't satisfy the second.
    String uri = base + "/slow.ogg?1";
    downloader.onStartCommand(download(uri, to), 0, 1);
    // Waits until the server has sent 100 bytes, so the cancels below arrive while the download is
    // still reading.
    assertTrue(arrived.await(10, TimeUnit.SECONDS));
    downloader.onStartCommand(cancel(base + "/other.ogg", 2000), 0, 2);
    downloader.onStartCommand(cancel(uri, 500), 0, 3);
    release.countDown();
    await(FD + "DOWNLOADED", uri, 1);
    assertTrue(matching(FD + "CANCELLED", uri).isEmpty());
    // Removing the finished file lets the second half check that a cancelled download leaves none.
    assertTrue(to.delete());

    // a cancel for its URI stops it, and no file is left
    arrived = new CountDownLatch(1);
    // Fresh latches, because the first pair already reached zero, and a fresh service instance for
    // the second download.
    release = new CountDownLatch(1);
    downloader = Robolectric.setupService(FileDownloader.class);
    uri = base + "/slow.ogg?2";
    downloader.onStartCommand(download(uri, to), 0, 1);
    assertTrue(arrived.await(10, TimeUnit.SECONDS));
    downloader.onStartCommand(cancel(uri, 2000), 0, 2);
    release.countDown();
    await(FD + "CANCELLED", uri, 2); // from the cancel, then from the stopped download
    assertTrue(matching(FD + "DOWNLOADED", uri).isEmpty());
    assertFalse(to.exists());
    assertFalse(new File(to.getPath() + ".part").exists());
  }

  @Test
  public void audioCacheServiceDownloadCachesTheFileAndDeleteRemovesIt() throws Exception {
    AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
    String uri = base + "/track.ogg";
    Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD");
    intent.putExtra(X + "FROM_URI", uri);
    service.onStartCommand(intent, 0, 1);

    // Robolectric records started services without running them, so the test takes the recorded
    // FileDownloader intent and runs it itself.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
    Robolectric.setupService(FileDownloader.class).onStartCommand(started, 0, 1);
    await(AC + "DOWNLOADED", uri, 1);
    CacheItem item = service.getItem(uri);
    assertEquals(CacheState.DOWNLOADED, item.state);
    // A DOWNLOAD request leaves the item marked as retained.
    assertTrue(item.retain);
    File file = new File(service.getFilePath(uri));
    // The file sits in the service's current directory under the name held by the cache item.
    assertEquals(new File(service.getCurrentPath(), item.fileName), file);
    assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

    intent = new Intent("syvito.somaligabay.AudioCache.action.DELETE");
    intent.putExtra(X + "FROM_URI", uri);
    service.onStartCommand(intent, 0, 2);
    await(AC + "DELETED", uri, 1);
    assertFalse(file.exists());
    assertFalse(service.isCached(uri));
  }

  @Test
  public void downloadOfAnAlreadyCachedTrackLeavesNoDownloadNotification() throws Exception {
    AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
    String uri = base + "/track.ogg";
    Intent intent = new Intent("syvito.somaligabay.AudioCache.action.DOWNLOAD");
    intent.putExtra(X + "FROM_URI", uri);
    service.onStartCommand(intent, 0, 1);
    Robolectric.setupService(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    await(AC + "DOWNLOADED", uri, 1);

    // the second request finds the file on disk and starts nothing
    service.onStartCommand(intent, 0, 2);
    // Null because the first started intent was already taken by getNextStartedService above, and
    // the repeat request started none.
    assertNull(shadowOf(app).getNextStartedService());
    // The service also left the foreground, so no download notification stays up.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cacheMapSavedAndLoadedKeepsEntriesAndEvictsPastItsSize() throws Exception {
    AudioCacheSaver saver = Robolectric.setupService(AudioCacheSaver.class);
    AudioCacheLoader loader = Robolectric.setupService(AudioCacheLoader.class);
    // A map sized to the service maximum, with no eviction listener.
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxSize(), null);
    String dir = map.getDirectory();
    map.setFilePath("http://h/a.ogg", dir + "/a.ogg");
    map.setRetain("http://h/a.ogg", true);
    map.setProgressStatus("http://h/a.ogg", 1234, CacheState.DOWNLOADED);
    map.setStatus("http://h/b.ogg", CacheState.DOWNLOADING);
    // putMap registers the map under the same file name the saver is then asked to write.
    AudioCacheService.putMap("test_cache.dat", map);
    saver.onHandleIntent(new Intent().putExtra(X + "FILENAME", "test_cache.dat"));
    await("syvito.somaligabay.AudioCacheSaver.broadcast.SAVED", "test_cache.dat", 1);

    // Clearing the registered map ensures the loaded result comes only from the saved file.
    AudioCacheService.putMap("test_cache.dat", null);
    loader.onHandleIntent(new Intent().putExtra(X + "FILENAME", "test_cache.dat"));
    await("syvito.somaligabay.AudioCacheLoader.broadcast.LOADED", "test_cache.dat", 1);
    AudioCacheMap loaded = AudioCacheService.getMap("test_cache.dat");
    CacheItem a = loaded.getItem("http://h/a.ogg");
    assertEquals("a.ogg", a.fileName);
    assertEquals(dir + "/a.ogg", loaded.getFilePath("http://h/a.ogg"));
    assertTrue(a.retain);
    assertEquals(1234, a.progress);
    assertEquals(CacheState.DOWNLOADED, a.state);
    // b was saved as DOWNLOADING and comes back QUEUED, so an unfinished download reloads as
    // waiting rather than in progress.
    assertEquals(CacheState.QUEUED, loaded.getStatus("http://h/b.ogg"));

    // eviction drops the least recently used entry and deletes its retained file
    List<String> deleted = Collections.synchronizedList(new ArrayList<String>());
    // Capacity 2; the listener records each eviction as the URI followed by its success flag.
    AudioCacheMap small = new AudioCacheMap(2, (from, path, ok) -> deleted.add(from + " " + ok));
    File file = new File(app.getCacheDir(), "a.ogg");
    assertTrue(file.createNewFile());
    small.setFilePath("a", file.getPath());
    small.setRetain("a", true);
    small.setStatus("b", CacheState.QUEUED);
    // Reading a makes it the most recently used, so b is now the oldest.
    small.getItem("a");
    // A third entry at capacity 2 evicts b.
    small.setStatus("c", CacheState.QUEUED);
    assertFalse(small.hasEntry("b"));
    // d evicts a, now older than c, and a's retained file is deleted.
    small.setStatus("d", CacheState.QUEUED);
    assertFalse(small.hasEntry("a"));
    // The listener may run later, so the looper is idled every 10 ms for up to 500 rounds, about 5
    // seconds.
    for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Exactly one report, for a with success true; b had no file and is not reported.
    assertEquals(Collections.singletonList("a true"), deleted);
    assertFalse(file.exists());
  }
}
