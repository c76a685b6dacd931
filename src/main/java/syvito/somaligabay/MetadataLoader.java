package syvito.somaligabay;

/**
 * Marker for the service that loads cached audio metadata (AudioCacheService). It has no methods:
 * the screens only keep a reference of this type while the cache service is connected.
 */
public interface MetadataLoader {
}
