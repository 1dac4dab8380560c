package com.Melrador.newalbum;

/**
 * A request to the cache service that waits for its binding.
 */
public class CacheRequest {
}
