/*
 * Caches one ad's image; AdQueue retries an ad when this returns false.
 */
package com.tapdaq.sdk;

public interface CacheIntegrationService {
    boolean cache(Ad adForCaching);
}
