/*
 * Plain data holder for one cache entry, whose public fields are written directly with no checks
 * here.
 */
package syvito.somaligabay;

/**
 * One entry of an AudioCacheMap: the downloaded file of an audio URI, its state, whether the local
 * copy is kept, and the saved playback position. Screens get snapshots of it from
 * AudioCacheService.getItem and only read them.
 */
public class CacheItem {

  /** States of an entry. They are persisted by name(). */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
    PLAYING, STREAMING, PAUSED, STOPPED
  }

  /** file name inside AudioCacheMap.getDirectory(), an absolute path if elsewhere, or "" */
  public String fileName = "";
  public CacheState state = CacheState.NONE;
  /** true while a downloaded local copy is recorded */
  public boolean retain;
  /** saved playback position in ms */
  public int progress;

  /**
   * Equivalent to the constructor: state NONE, an empty file name, retain false and progress 0.
   */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
