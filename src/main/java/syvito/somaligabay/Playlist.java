/*
 * Holds one screen's tracks and a cursor into them, with two nested helpers. PlaylistExpander
 * builds a Playlist from resource arrays on a worker thread and fetches M3U lists over HTTP.
 * PlaylistStore writes a playlist to a private JSON file and reads it back. Both helpers keep a
 * volatile LoaderState that the main thread may set to CANCELLED while the worker checks it
 * between steps. The cursor is -1 when no track is selected, and next and previous map it through
 * the order list only while shuffleMode is SHUFFLE.
 */
package syvito.somaligabay;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with the cursor of the track being played and the shuffle and repeat
 * modes. Positions (getItem) are the rows of the screen's list; shuffling only changes the order
 * in which next() and previous() visit them.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the cursor moves on: the user asked for it, or the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The owning screen's class name. */
    public String id;
    /** The screen's asset folder; asset track uris are relative to it. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String title;
    public String description;
    public String subtitle;
    public String category;

    /**
     * Fixed at construction; nothing in this class adds or removes tracks, so order stays a
     * permutation of 0..size-1.
     */
    private final List<AudioItem> items;
    /** Play order: the positions next() visits in turn while shuffling. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex does not range-check, and getCurrentItem returns
     * null for any out-of-range value.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // order starts as the identity 0..n-1, so a SHUFFLE list that was never shuffled visits
        // tracks like SEQUENTIAL.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return items.get(i);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return i == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    /**
     * Matches by isSameTrack, not identity, and returns the first match or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result for it is -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int i) {
        return getItem(i).uri;
    }

    public void shuffle() {
        // Only the play order is permuted; items and currentIndex stay, so the current row stays
        // selected.
        Collections.shuffle(order);
    }

    /**
     * Moves the cursor to the next track of the play order. A track that ends is repeated under
     * ONE_TRACK; past the last track the cursor wraps under ALL_TRACKS and is cleared otherwise.
     */
    public void next(AdvanceReason reason) {
        // An empty list leaves the cursor unchanged. When a track ends under ONE_TRACK the cursor
        // stays put so the same track plays again, but a MANUAL advance still moves on. With no
        // valid cursor, ONE_TRACK falls through and starts from the beginning.
        if (items.isEmpty() || (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex))) {
            return;
        }
        // From -1 the position is -1 in both modes (indexOf finds no -1), so step 0 selects the
        // first track of the order. Example: order [2,0,1] while shuffling and cursor 0 give
        // position 1, step 2, and a new cursor of 1.
        int step = orderPosition(currentIndex) + 1;
        if (step < order.size()) {
            currentIndex = orderedIndex(step);
        } else {
            // Past the end, ALL_TRACKS wraps to the first track of the order; otherwise the cursor
            // becomes -1.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? orderedIndex(0) : -1;
        }
    }

    /** Moves the cursor to the previous track of the play order; before the first it wraps under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // From -1 the step is -2, so previous on an unset cursor selects the last track of the
        // order under ALL_TRACKS and the first otherwise.
        int step = orderPosition(currentIndex) - 1;
        if (step >= 0) {
            currentIndex = orderedIndex(step);
        } else {
            // Unlike next, running off the start never clears the cursor: without ALL_TRACKS it
            // stays on the first track of the order.
            currentIndex = orderedIndex(repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0);
        }
    }

    private int orderPosition(int index) {
        // Maps a row index to its place in the play order; while shuffling this is a linear
        // search.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int orderedIndex(int step) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(step) : step;
    }

    /** Same source: the same owner and asset folder. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares the source only, not tracks or modes, so a rebuilt list of the same screen and
        // folder counts as the same.
        return other != null && equal(id, other.id) && equal(folder, other.folder);
    }

    /** This very instance. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** This instance, or the same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // The orders must match exactly, so the same tracks shuffled differently are not the same
        // order.
        if (other == null || other.size() != size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True if any entry of the arrays is a playlist that the manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);
        // Stops at the shorter array; the files array is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromWord(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from a screen's four string arrays. A "playlist" entry is an M3U file
     * fetched over HTTP whose tracks take its place. expand runs on the manager's worker thread
     * and may be cancelled from the main thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String folder;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String subtitle;
        public String category;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel() writes it on the main thread while expand reads it on the
         * worker.
         */
        private volatile PlaylistStore.LoaderState state = PlaylistStore.LoaderState.PENDING;

        /**
         * Leaves id and folder null; the context argument is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING, so a cancel that came first stays CANCELLED and the
            // loop below does no work.
            if (state == PlaylistStore.LoaderState.PENDING) {
                state = PlaylistStore.LoaderState.RUNNING;
            }
            try {
                // All four arrays are indexed by the files position, so titles, descriptions and
                // types need at least as many entries as files; a playlist entry uses only its
                // file and description.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        expandList(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel during the loop keeps CANCELLED instead of FINISHED.
                if (state == PlaylistStore.LoaderState.RUNNING) {
                    state = PlaylistStore.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (state != PlaylistStore.LoaderState.CANCELLED) {
                    state = PlaylistStore.LoaderState.FAILED;
                }
            }
            return this;
        }

        /** Adds the tracks of an M3U file; an #EXTINF line gives the title of the track after it. */
        private void expandList(String listUrl, String description) throws IOException {
            URL base = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any code other than 200 fails the whole expansion through the IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // For "#EXTINF:123,Artist - Song" the title becomes "Artist - Song";
                        // without a comma the pending title is cleared.
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative entries resolve against the list's URL, so "a.mp3" in a list
                        // under a folder x/ becomes x/a.mp3 on the same host.
                        String uri = new URL(base, line).toString();
                        // Without a preceding #EXTINF the raw line is the title; a pending title
                        // is used by one track only, then reset.
                        items.add(new AudioItem(uri, trackTitle != null ? trackTitle : line, description,
                            AudioItem.TrackType.REMOTE));
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist built so far, or null when expanding failed. */
        public Playlist build() {
            // A cancelled expansion still builds and holds the tracks added before the cancel.
            if (state == PlaylistStore.LoaderState.FAILED) {
                return null;
            }
            // The items are copied, so tracks added to the expander later do not reach this
            // playlist; the play order starts unshuffled even when shuffleMode is SHUFFLE.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.category = category;
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's files folder. The file
     * holds the time it was saved, which the managers compare with their maximum age.
     */
    public static class PlaylistStore {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from the main thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        /**
         * Set by the constructor for saving, or by a successful parse in load; null otherwise.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // A store cancelled before load opens nothing and keeps its state.
            if (isCancelled()) {
                return;
            }
            // Overwrites any earlier state; a cancel that arrives later is checked between reads.
            state = LoaderState.RUNNING;
            String text;
            // A file that was never saved makes openFileInput throw FileNotFoundException, an
            // IOException.
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        // Returning mid-read keeps the old playlist and timestamp, and finally
                        // still closes the stream.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text);
                // timestamp is required; malformed JSON or a missing required key becomes FAILED
                // and an IOException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // A cancel that arrived during parsing keeps CANCELLED, though the parsed playlist is
            // already stored.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            byte[] data;
            try {
                // The save time is taken before serializing and kept in the field, so the field
                // matches the written value.
                timestamp = System.currentTimeMillis();
                data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist " + filename, e);
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Returns what the constructor or load set, and the context is not used.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Stopped without an exception and without a playlist to use. */
        public boolean hasFailed() {
            // Also true before any load and after a cancelled one, because playlist is still null
            // then, unless the constructor supplied it.
            return state == LoaderState.FAILED || playlist == null;
        }

        /**
         * Enums are stored by name() and the track type by its word. org.json's put drops a key
         * whose value is null, and optString with a null fallback reads it back as null, so null
         * strings round-trip.
         */
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("loadMode", playlist.loadMode.name());
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("subtitle", playlist.subtitle);
            json.put("category", playlist.category);
            JSONArray tracks = new JSONArray();
            // Only tracks and metadata are written; order, currentIndex and playerState are not,
            // so a loaded playlist starts unshuffled with no cursor.
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.word);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required; a missing one throws JSONException, which load turns
                // into FAILED.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                    track.optString("description", null), AudioItem.TrackType.fromWord(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.folder = json.optString("folder", null);
            // The three modes must be stored names of existing constants, as written by toJson.
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.subtitle = json.optString("subtitle", null);
            playlist.category = json.optString("category", null);
            return playlist;
        }
    }
}
