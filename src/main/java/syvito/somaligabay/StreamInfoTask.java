/*
 * Fetches the status page on a background thread with a 10 s connect and read timeout, keeps only
 * about the first 16 KB of it, and parses it with ShoutcastInfo.parse. doInBackground records any
 * failure in errorHtml and errorCode and returns null. onPostExecute then reports those on the UI
 * thread before calling onResult, so onResult is called on every path.
 */
package syvito.somaligabay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status page (/7.html on the stream's host and port) and parses it
 * into a ShoutcastInfo.
 *
 * On failure the callback first gets onError(html, code), then onResult(null). The codes:
 * -1 the server answered but the page is not a status page (html is the page text);
 * -2 the connection or the read failed (html is null);
 * -3 the server answered with an HTTP error status (html is the error body, or null).
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface ResultCallback {

        void onResult(ShoutcastInfo info);

        void onError(String html, int code);
    }

    private static final int TIMEOUT_MS = 10000;
    /** The status page is a single line; more than this is not read. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final ResultCallback callback;
    /**
     * Written in doInBackground only on failure and read in onPostExecute, which AsyncTask runs
     * after doInBackground has returned.
     */
    private String errorHtml;
    private int errorCode;

    public StreamInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // Same scheme, host and port (the scheme's default when the URL has none)
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

            connection = (HttpURLConnection) statusPage.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                errorHtml = error != null ? read(error) : null;
                errorCode = -3;
                return null;
            }

            String html = read(connection.getInputStream());
            ShoutcastInfo info = ShoutcastInfo.parse(html);
            if (info == null) {
                errorHtml = html;
                errorCode = -1;
            }
            return info;
        } catch (IOException e) {
            errorHtml = null;
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(errorHtml, errorCode);
        }
        callback.onResult(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The size is checked before each read, so up to one more buffer (4096 bytes) past the
            // cap can be kept. The finally still closes the stream.
            while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
