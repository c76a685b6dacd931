/*
 * Callback given a string and the new CacheState of a changed entry.
 */
package syvito.somaligabay;

/**
 * Told when an entry of an AudioCacheMap changed.
 */
public interface StatusCallback {
  void onStatusChanged(String from, CacheItem.CacheState state);
}
