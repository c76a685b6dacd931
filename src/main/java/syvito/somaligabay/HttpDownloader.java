/*
 * Three static steps make one download. openConnection follows redirects itself and returns a
 * connection with a 2xx response. hasUnacceptableContentType lets the caller reject that response
 * by media type. download then streams the body to a temporary part file and reports progress to a
 * listener that may cancel. Each connection that is not handed back is disconnected: after errors
 * and redirects in openConnection, after a rejected type, and always when download ends.
 */
package syvito.somaligabay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP GET of one file for FileDownloader, on HttpURLConnection.
 */
public final class HttpDownloader {

  /**
   * The counter starts at 0 and is checked before a redirect is followed, so five hops are taken
   * and a sixth redirect response throws.
   */
  private static final int MAX_REDIRECTS = 5;

  private HttpDownloader() {
  }

  /** Told of the size and the progress of a download. */
  public interface DownloadProgressListener {
    /** bytes between two progress reports */
    int getBufferSize();

    void setTotalBytes(long totalBytes);

    /** @return true to cancel the download */
    boolean onProgress(long progressBytes);
  }

  /**
   * Opens a GET connection and follows up to 5 redirects, also between http and https.
   * @return a connection with a 2xx response, never null
   * @throws IOException for other responses (FileNotFoundException for 404 and 410)
   */
  public static HttpURLConnection openConnection(
    String url, String acceptHeader, String userAgent,
    int connectTimeoutMs, int readTimeoutMs
  ) throws IOException {
    URL target = new URL(url);
    for (int redirects = 0; ; redirects++) {
      URLConnection connection = target.openConnection();
      if (!(connection instanceof HttpURLConnection)) {
        throw new IOException("Not an HTTP URL: " + target);
      }
      HttpURLConnection c = (HttpURLConnection) connection;
      // Automatic following is off so that every hop gets the timeouts and headers set here and
      // counts against the limit.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(connectTimeoutMs);
      c.setReadTimeout(readTimeoutMs);
      if (acceptHeader != null) {
        c.setRequestProperty("Accept", acceptHeader);
      }
      if (userAgent != null) {
        c.setRequestProperty("User-Agent", userAgent);
      }
      int code;
      String message;
      try {
        // getResponseCode sends the request; a failure here disconnects before rethrowing, because
        // the caller never receives this connection.
        code = c.getResponseCode();
        message = c.getResponseMessage();
      } catch (IOException e) {
        c.disconnect();
        throw e;
      }
      if ((code >= 200) && (code < 300)) {
        return c;
      }
      // Location is read before disconnecting, which happens for every code outside 2xx.
      String location = c.getHeaderField("Location");
      c.disconnect();
      if ((code == 301) || (code == 302) || (code == 303) || (code == 307) || (code == 308)) {
        if (location == null) {
          throw new IOException("HTTP " + code + " without Location: " + target);
        }
        if (redirects >= MAX_REDIRECTS) {
          throw new IOException("Too many redirects: " + url);
        }
        // Resolving against the current target lets a relative Location such as "/b.mp3" take the
        // scheme and host of the URL that answered.
        target = new URL(target, location);
        continue;
      }
      if ((code == 404) || (code == 410)) {
        throw new FileNotFoundException("HTTP " + code + ": " + target);
      }
      // Other codes name the status, e.g. a 500 with message "Internal Server Error" gives "HTTP
      // 500 Internal Server Error: " followed by the URL.
      throw new IOException("HTTP " + code + ((message != null) ? " " + message : "") + ": " + target);
    }
  }

  /**
   * True when the response's media type is one of types (ignoring case and parameters). The
   * connection is then disconnected.
   */
  public static boolean hasUnacceptableContentType(HttpURLConnection c, Collection<String> types) {
    String contentType = c.getContentType();
    // A response without a Content-Type header is accepted.
    if (contentType == null) {
      return false;
    }
    // Parameters are cut off, so "text/html; charset=UTF-8" is compared as "text/html".
    int semicolon = contentType.indexOf(';');
    String mediaType = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
    for (String type : types) {
      if (mediaType.equalsIgnoreCase(type)) {
        c.disconnect();
        return true;
      }
    }
    return false;
  }

  /**
   * Streams the response into file through file + ".part", which replaces file only when the
   * whole body has arrived. A cancel from the listener deletes the part and returns normally.
   */
  public static void download(HttpURLConnection c, File file, DownloadProgressListener l)
    throws IOException {
    File part = new File(file.getPath() + ".part");
    boolean keep = false;
    InputStream in = null;
    OutputStream out = null;
    try {
      long totalBytes = 0;
      String length = c.getHeaderField("Content-Length");
      if (length != null) {
        try {
          // A missing, negative or unparsable length is reported to the listener as 0.
          totalBytes = Math.max(0, Long.parseLong(length.trim()));
        } catch (NumberFormatException e) {
          totalBytes = 0;
        }
      }
      l.setTotalBytes(totalBytes);

      in = c.getInputStream();
      out = new FileOutputStream(part);
      byte[] buffer = new byte[16 * 1024];
      long progressBytes = 0;
      // A report comes once at least getBufferSize() more bytes have arrived since the last one.
      // Example: with 10000 and reads of 16384 bytes, reports come at 16384 (next at 26384) and
      // then at 32768.
      long nextReport = l.getBufferSize();
      int n;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        progressBytes += n;
        if (progressBytes >= nextReport) {
          if (l.onProgress(progressBytes)) {
            // Returning leaves keep false, so the finally block deletes the part and disconnects.
            return; // cancelled
          }
          nextReport = progressBytes + l.getBufferSize();
        }
      }
      // Closing before the final report and the rename puts every byte into the part; nulling out
      // keeps finally from closing it again.
      out.close();
      out = null;
      // The final report always carries the full count, even when the last threshold was not
      // reached, and is the last chance to cancel.
      if (l.onProgress(progressBytes)) {
        return; // cancelled
      }
      // The part is renamed only after the whole body is written, so a partial body never appears
      // under file's name from this method.
      if (!part.renameTo(file)) {
        throw new IOException("Unable to rename " + part + " to " + file);
      }
      keep = true;
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          // the part is deleted below
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // nothing more to read
        }
      }
      // An exception, a cancel or a failed rename leaves keep false, and the part is removed.
      if (!keep) {
        part.delete();
      }
      c.disconnect();
    }
  }
}
