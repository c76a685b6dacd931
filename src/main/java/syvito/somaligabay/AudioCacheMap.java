/*
 * Keeps an access-ordered map from audio URIs to CacheItem records and stores it in a tagged
 * binary form. Every mutation goes through update or merge, which change entries under the map's
 * lock and trim the eldest entries past maxSize. Then, outside the lock, they notify
 * statusListener and start a FileDeleteTask for the retained files of evicted entries. Readers get
 * copies of items, so callers never hold live state. File names are stored relative to a shared
 * directory set by init, with a fallback under external storage when init has not run or found no
 * directory.
 */
package syvito.somaligabay;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import syvito.somaligabay.CacheItem.CacheState;

/**
 * Maps audio URIs to their CacheItem in LRU (access) order, holding at most maxSize entries.
 * Screens' tasks and the helper services use it from several threads, so every method locks the
 * map, and the listeners are called after the lock is released.
 */
public class AudioCacheMap {

  /** Reports a cached file that the map deleted by itself (eviction). */
  public interface DeleteListener {
    /**
     * from is the entry's key, path the full file path, and deleted the flag FileDeleteTask passes
     * back for that path.
     */
    void onFileDeleted(String from, String path, boolean deleted);
  }

  /** Shared empty map. Its setters do nothing. */
  static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

  /** "ACM1": magic and version of the cache map file */
  private static final int MAGIC = 0x41434D31;

  /** set by init(Context) */
  private static volatile String directory;

  /**
   * Upper bound on the number of entries; trim removes the eldest entries beyond it.
   */
  private final int maxSize;
  /**
   * The third argument true puts the least recently accessed entry first in iteration, so a get in
   * the query methods counts as use and protects an entry from trim.
   */
  private final LinkedHashMap<String, CacheItem> items =
    new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

  /**
   * Told of every real change made by update; merge and readFrom never call it.
   */
  volatile StatusCallback statusListener;
  /**
   * Told of each file deleted for an evicted entry; null in maps built by readFrom.
   */
  volatile DeleteListener deleteListener;

  public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
    this.maxSize = maxSize;
    this.deleteListener = deleteListener;
  }

  /** Takes the app's external files dir for audio, which the system creates if needed. */
  static void init(Context c) {
    // getExternalFilesDir returns null when external storage is unavailable, and directory then
    // keeps its earlier value, which may be null.
    File dir = c.getExternalFilesDir("audio_cache");
    if (dir != null) {
      directory = dir.getAbsolutePath();
    }
  }

  public String getDirectory() {
    // The volatile field is read once into dir so the null check and the return see the same value
    // without taking the lock.
    String dir = directory;
    if (dir == null) {
      dir = new File(
        Environment.getExternalStorageDirectory(),
        "Android/data/syvito.somaligabay/files/audio_cache"
      ).getAbsolutePath();
    }
    return dir;
  }

  /**
   * containsKey does not count as an access, so this leaves the LRU order unchanged.
   */
  public synchronized boolean hasEntry(String from) {
    return items.containsKey(from);
  }

  /**
   * True only for an entry marked retain that has a file name; its state is not checked.
   */
  public synchronized boolean isCached(String from) {
    CacheItem item = items.get(from);
    return (item != null) && item.retain && (item.fileName.length() > 0);
  }

  /**
   * Returns a copy, so callers cannot change the stored item except through update; a missing key
   * gives CacheItem.empty() instead of null.
   */
  public synchronized CacheItem getItem(String from) {
    CacheItem item = items.get(from);
    return (item != null) ? copy(item) : CacheItem.empty();
  }

  /**
   * A missing key reads as NONE. The lookup counts as an access and moves the entry to the young
   * end.
   */
  public synchronized CacheState getStatus(String from) {
    CacheItem item = items.get(from);
    return (item != null) ? item.state : CacheState.NONE;
  }

  /**
   * The four setters differ only in which value they pass to update; a null argument means that
   * field is left as it is.
   */
  public void setStatus(String from, CacheState s) {
    update(from, null, null, null, s);
  }

  public void setRetain(String from, boolean r) {
    update(from, null, r, null, null);
  }

  public void setProgress(String from, int ms) {
    update(from, null, null, ms, null);
  }

  public void setProgressStatus(String from, int ms, CacheState s) {
    update(from, null, null, ms, s);
  }

  /** Records only the file name when path lies in getDirectory(), otherwise the absolute path. */
  public void setFilePath(String from, String path) {
    File file = new File(path);
    // getAbsoluteFile resolves a relative path against the working directory before the parent is
    // compared. Example: with directory /x/audio_cache, /x/audio_cache/a.mp3 is stored as a.mp3
    // and /y/a.mp3 stays whole.
    File parent = file.getAbsoluteFile().getParentFile();
    // The comparison is exact string equality, so the same folder reached through a different
    // spelling, such as a symlink, keeps the absolute path.
    String name = (
      (parent != null) &&
        parent.getPath().equals(new File(getDirectory()).getAbsolutePath())
    ) ? file.getName() : file.getAbsolutePath();
    update(from, name, null, null, null);
  }

  /**
   * A key of an entry gives its file's full path ("" if it has none). Any other argument with a
   * ':' is an unknown URI and gives "". Otherwise it is a file name in getDirectory().
   */
  public synchronized String getFilePath(String keyOrFileName) {
    CacheItem item = items.get(keyOrFileName);
    if (item != null) {
      return fullPath(item.fileName);
    }
    if ((keyOrFileName == null) || (keyOrFileName.indexOf(':') >= 0)) {
      return "";
    }
    return fullPath(keyOrFileName);
  }

  /**
   * Returns the stored form, either a bare name or an absolute path, not the resolved path.
   */
  public synchronized String getFileName(String from) {
    CacheItem item = items.get(from);
    return (item != null) ? item.fileName : "";
  }

  /**
   * A new path in getDirectory() for the key, named after the URI and unique among the entries
   * and the files there. An entry that already has a file keeps it. Nothing is recorded.
   */
  public synchronized String createFilePath(String from) {
    CacheItem item = items.get(from);
    if ((item != null) && (item.fileName.length() > 0)) {
      return fullPath(item.fileName);
    }
    String dir = getDirectory();
    // URLUtil.guessFileName takes a name from the URI, and every character outside letters,
    // digits, dot, underscore and hyphen becomes an underscore.
    String name = URLUtil.guessFileName(from, null, null)
      .replaceAll("[^A-Za-z0-9._-]", "_");
    // dot > 0 keeps a leading dot in the base, so .mp3 has no extension split off, while song.mp3
    // splits into song and .mp3.
    int dot = name.lastIndexOf('.');
    String base = (dot > 0) ? name.substring(0, dot) : name;
    String ext = (dot > 0) ? name.substring(dot) : "";

    Set<String> used = new HashSet<String>();
    for (CacheItem other : items.values()) {
      used.add(other.fileName);
    }
    String candidate = name;
    // Example: if song.mp3 is used by an entry or exists on disk, song-1.mp3 and then song-2.mp3
    // are tried until one is free.
    for (int n = 1; used.contains(candidate) || new File(dir, candidate).exists(); n++) {
      candidate = base + "-" + n + ext;
    }
    return new File(dir, candidate).getPath();
  }

  /**
   * Copies other into this map without notifying. For keys in both, other's state and progress
   * win, and its file and retain flag only when it has a file.
   */
  public void merge(AudioCacheMap other) {
    // A null other, merging a map into itself, or merging anything into EMPTY returns without
    // changes.
    if ((other == null) || (other == this) || (this == EMPTY)) {
      return;
    }
    List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
    // other is copied under its own lock, which is released before this map's lock is taken, so
    // the two locks are never held together and two maps merging into each other cannot deadlock.
    synchronized (other) {
      for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
        entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(
          e.getKey(), copy(e.getValue())
        ));
      }
    }
    List<Map.Entry<String, CacheItem>> evicted;
    synchronized (this) {
      for (Map.Entry<String, CacheItem> e : entries) {
        CacheItem theirs = e.getValue();
        // The get counts as an access, so every key from other moves to the young end in other's
        // iteration order.
        CacheItem mine = items.get(e.getKey());
        if (mine == null) {
          // New keys take the copy, so this map never shares CacheItem objects with other.
          items.put(e.getKey(), theirs);
        } else {
          // Example: if mine has file a.mp3 with retain true and theirs has no file and state
          // QUEUED, state and progress change while a.mp3 and retain stay.
          mine.state = theirs.state;
          mine.progress = theirs.progress;
          if (theirs.fileName.length() > 0) {
            mine.fileName = theirs.fileName;
            mine.retain = theirs.retain;
          }
        }
      }
      // Merged-in entries can push the size past maxSize; trim evicts the eldest, and their files
      // are deleted after the lock is released.
      evicted = trim();
    }
    deleteEvicted(evicted);
  }

  /** Writes the entries, eldest first. */
  public synchronized void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(MAGIC);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      out.writeUTF(e.getKey());
      out.writeUTF(item.fileName);
      // The state is written by enum name, so a renamed CacheState constant reads back as NONE.
      out.writeUTF(item.state.name());
      out.writeBoolean(item.retain);
      out.writeInt(item.progress);
    }
  }

  /**
   * Reads a map written by writeTo, without listeners. Unknown states become NONE, and
   * DOWNLOADING becomes QUEUED because that transfer ended with its process.
   */
  public static AudioCacheMap readFrom(DataInputStream in, int maxSize) throws IOException {
    // A wrong first int fails with IOException, which AudioCacheLoader reports as ERROR.
    if (in.readInt() != MAGIC) {
      throw new IOException("Not an audio cache file");
    }
    int count = in.readInt();
    // A negative count is rejected; a count larger than the data ends in EOFException when the
    // stream runs out.
    if (count < 0) {
      throw new IOException("Bad entry count " + count);
    }
    AudioCacheMap map = new AudioCacheMap(maxSize, null);
    List<Map.Entry<String, CacheItem>> evicted;
    // The lock is taken only because trim expects to run under it; no other thread can see map
    // yet.
    synchronized (map) {
      for (int i = 0; i < count; i++) {
        String key = in.readUTF();
        CacheItem item = new CacheItem();
        item.fileName = in.readUTF();
        String state = in.readUTF();
        item.retain = in.readBoolean();
        item.progress = in.readInt();
        try {
          item.state = CacheState.valueOf(state);
        } catch (IllegalArgumentException e) {
          item.state = CacheState.NONE;
        }
        if (item.state == CacheState.DOWNLOADING) {
          item.state = CacheState.QUEUED;
        }
        map.items.put(key, item);
      }
      // Example: with maxSize 100 and 120 saved entries, the last 100 written are kept; with no
      // deleteListener, deleteEvicted still deletes the retained files of the 20 dropped entries.
      evicted = map.trim();
    }
    map.deleteEvicted(evicted);
    return map;
  }

  /**
   * Creates the entry if missing and sets the non-null values. A real change is reported to
   * statusListener, which is AudioCacheService's only mark that the map needs saving.
   */
  private void update(String from, String fileName, Boolean retain, Integer progress, CacheState state) {
    // EMPTY and a null key are ignored, so EMPTY's setters do nothing and never call the listener.
    if ((this == EMPTY) || (from == null)) {
      return;
    }
    boolean changed = false;
    CacheState newState;
    List<Map.Entry<String, CacheItem>> evicted;
    synchronized (this) {
      CacheItem item = items.get(from);
      // A missing entry is created even when every value is null, and that alone counts as a
      // change.
      if (item == null) {
        item = new CacheItem();
        items.put(from, item);
        changed = true;
      }
      if ((fileName != null) && !fileName.equals(item.fileName)) {
        item.fileName = fileName;
        changed = true;
      }
      if ((retain != null) && (retain != item.retain)) {
        item.retain = retain;
        changed = true;
      }
      // Comparing an Integer or Boolean with the field unboxes it, so values are compared, not
      // references.
      if ((progress != null) && (progress != item.progress)) {
        item.progress = progress;
        changed = true;
      }
      if ((state != null) && (state != item.state)) {
        item.state = state;
        changed = true;
      }
      // The state is captured inside the lock, so the listener gets the value this call left even
      // if another thread changes it right after.
      newState = item.state;
      evicted = trim();
    }
    // The listener runs outside the lock, so it can call back into the map without other threads
    // waiting on it.
    StatusCallback listener = statusListener;
    // Example: setStatus with the current state on an existing entry changes nothing and calls no
    // listener.
    if (changed && (listener != null)) {
      listener.onStatusChanged(from, newState);
    }
    deleteEvicted(evicted);
  }

  /** Removes the eldest entries over maxSize. Called with the lock held. */
  private List<Map.Entry<String, CacheItem>> trim() {
    // Returns null when nothing is evicted, which deleteEvicted treats as nothing to do.
    List<Map.Entry<String, CacheItem>> evicted = null;
    Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
    // Iteration starts at the least recently accessed entry. Example: with maxSize 2 and entries
    // a, b, c, where a is eldest, only a is removed.
    while ((items.size() > maxSize) && it.hasNext()) {
      Map.Entry<String, CacheItem> e = it.next();
      if (evicted == null) {
        evicted = new ArrayList<Map.Entry<String, CacheItem>>();
      }
      // Each entry is copied before it.remove(), so the list keeps no entries of the map, whose
      // behaviour after removal is undefined.
      evicted.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(e));
      it.remove();
    }
    return evicted;
  }

  /** Deletes the retained files of evicted entries and reports each to deleteListener. */
  private void deleteEvicted(List<Map.Entry<String, CacheItem>> evicted) {
    if (evicted == null) {
      return;
    }
    for (Map.Entry<String, CacheItem> e : evicted) {
      final CacheItem item = e.getValue();
      // An evicted entry that is not retained or has no file name is dropped with no deletion and
      // no report.
      if (item.retain && (item.fileName.length() > 0)) {
        final String from = e.getKey();
        // The path is resolved here, so the deletion and the report use the same path.
        final String path = fullPath(item.fileName);
        new FileDeleteTask(deleted -> {
          // deleteListener is read when the task reports, so a listener set after the eviction
          // still hears of it.
          DeleteListener listener = deleteListener;
          if (listener != null) {
            listener.onFileDeleted(from, path, deleted);
          }
        }).execute(path);
      }
    }
  }

  /**
   * An empty name gives "", an absolute name stays as it is, and any other name is taken relative
   * to getDirectory(); for example a.mp3 becomes getDirectory()/a.mp3.
   */
  private String fullPath(String fileName) {
    if (fileName.length() == 0) {
      return "";
    }
    File file = new File(fileName);
    return file.isAbsolute() ? file.getPath() : new File(getDirectory(), fileName).getPath();
  }

  /**
   * Copies the four fields of a CacheItem, so getItem and merge never hand out or take in a shared
   * object.
   */
  private static CacheItem copy(CacheItem item) {
    CacheItem c = new CacheItem();
    c.fileName = item.fileName;
    c.state = item.state;
    c.retain = item.retain;
    c.progress = item.progress;
    return c;
  }
}
