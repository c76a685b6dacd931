package syvito.somaligabay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String ONLINE_PAGE =
            "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                    + "<body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";

    private HttpServer server;
    private volatile int status;
    private volatile String body;
    private volatile String requestedPath;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void parseReadsStatusPagesAndRejectsOtherText() {
        ShoutcastInfo online = ShoutcastInfo.parse(ONLINE_PAGE);
        assertEquals(12, online.currentListeners);
        assertEquals(1, online.status);
        assertEquals(40, online.peakListeners);
        assertEquals(100, online.maxListeners);
        assertEquals(9, online.uniqueListeners);
        assertEquals(128, online.bitrate);
        assertEquals("Artist - Song, Part 2", online.getSongTitle());

        ShoutcastInfo offline = ShoutcastInfo.parse("<html><body>0,0,3,100,0,0,</body></html>");
        assertEquals(0, offline.status);
        assertEquals("", offline.getSongTitle());

        assertNull(ShoutcastInfo.parse("<html><body><h1>It works!</h1></body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    /** Runs a stream lookup for a stream URL on the test server and records its callbacks. */
    private List<String> lookUpStream() throws Exception {
        final List<String> calls = new ArrayList<>();
        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                calls.add("result " + (info == null ? null : info.currentListeners + " " + info.getSongTitle()));
            }

            @Override
            public void onError(String html, int code) {
                calls.add("error " + code + " " + html);
            }
        });
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void streamInfoTaskReadsTheStatusPageOfTheStreamServer() throws Exception {
        status = 200;
        body = ONLINE_PAGE;
        assertEquals(List.of("result 12 Artist - Song, Part 2"), lookUpStream());
        assertEquals("/7.html", requestedPath);
    }

    @Test
    public void streamInfoTaskReportsHttpErrorsAndOtherPages() throws Exception {
        status = 404;
        body = "not here";
        assertEquals(List.of("error -3 not here", "result null"), lookUpStream());

        status = 200;
        body = "<html><body>Welcome</body></html>";
        assertEquals(List.of("error -1 " + body, "result null"), lookUpStream());
    }

    /** Reads the tags of an asset: the test gives its data source tags, or makes it unreadable. */
    private TrackInfo readAsset(String path, boolean unreadable) throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(path);
        DataSource source = DataSource.toDataSource(
                afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        if (unreadable) {
            ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        } else {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track One");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Band");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "20240131T000000.000Z");
        }

        final TrackInfo[] result = {null};
        final boolean[] called = {false};
        AsyncTask<AssetFileDescriptor, Void, TrackInfo> task = new AssetInfoTask(info -> {
            called[0] = true;
            result[0] = info;
        }).execute(afd);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, called[0]);
        return result[0];
    }

    @Test
    public void assetInfoTaskReadsTheAssetTags() throws Exception {
        TrackInfo info = readAsset("Audio48800/playlist_5/track_one.ogg", false);
        assertEquals("Track One", info.title);
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("2024", info.year);
        assertEquals("", info.genre);

        assertNull(readAsset("Audio48800/playlist_5/track_two.ogg", true));
    }
}
