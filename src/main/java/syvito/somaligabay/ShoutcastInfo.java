/*
 * Immutable holder of a stream server's listener counts, status, bitrate and current song. It is
 * built by parse from the status page text, or taken as the shared empty instance.
 */
package syvito.somaligabay;

/**
 * Statistics of a live stream server, read from its status page (/7.html).
 */
public class ShoutcastInfo {

    /**
     * A parsed page with these same values is still a different object, so only empty() matches a
     * reference check.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 0 means the stream is offline, anything else online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbps. */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", which keeps getSongTitle non-null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one instance that means "no stream details". Screens compare with it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a status page. Its text, once the tags are stripped, is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the song title may itself hold commas.
     *
     * @return the statistics, or null when the text is not a status page
     */
    public static ShoutcastInfo parse(String html) {
        if (html == null) {
            return null;
        }

        // Stripping tags turns <html><body>3,1,10,100,2,128,Morning News</body></html> into
        // 3,1,10,100,2,128,Morning News. The split limit of 7 keeps every comma after the sixth
        // inside the title, and a trailing comma after six numbers gives an empty title.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each of the first six fields is trimmed before parsing, so spaces around a
                // number are accepted. A single non-integer field rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }

    /** The current song, never null ("" when unknown). */
    public String getSongTitle() {
        return songTitle;
    }
}
