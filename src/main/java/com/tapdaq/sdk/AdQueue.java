/*
 * Holds the ads for one creative type, downloads their images in the background and hands out
 * cached ads for display. update() reloads the list from the queue service using the id from
 * setQueueId and starts a CacheRunnable. fetchAdForDisplay() takes fresh cached ads first, then
 * cycles through already shown ones, and starts a refill on each call. A refill picks candidates
 * round-robin via cacheCursor, parks blocked, capped or over-preference ads in side queues, starts
 * one thread per download, and polls an atomic counter until all finish.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class AdQueue {

    private final TapdaqHelper helper;
    private final AdFilter adFilter;
    private final QueueService queueService;
    private final CacheIntegrationService cacheIntegrationService;
    final CreativeType creativeType;
    private String queueId;

    /**
     * Plain list of caching candidates, changed under this object's lock by update and
     * getAdForCaching.
     */
    private final List<Ad> adsWithoutCachedImage;
    private final Queue<Ad> adsWithFreshlyCachedImage;
    /**
     * Cached ads already shown; each display moves the head to the tail so they rotate.
     */
    private final Queue<Ad> adsWithAlreadyDisplayedCachedImage;
    /**
     * Ads past the default frequency preference, used only when no other candidate remains.
     */
    private final Queue<Ad> adsWithoutCachedImageBackup;
    /**
     * Ads over the developer frequency cap, rechecked each time getAdForCaching runs.
     */
    private final Queue<Ad> frequencyCapBlockedAds;
    private final Queue<Ad> failedToCache;

    /**
     * Next index into adsWithoutCachedImage; wraps to 0 once past the end.
     */
    private int cacheCursor;

    private boolean cacheIsCurrentlyOngoing;
    private boolean repeatCache;

    /**
     * Downloads started but not yet finished; raised in cache() and lowered by
     * CacheSingleAdRunnable.
     */
    private final AtomicInteger currentNumberOfCachesOngoing = new AtomicInteger();

    AdQueue(CreativeType creativeType) {
        helper = new TapdaqHelper();
        adFilter = new AdFilter();
        queueService = new QueueServiceImpl();
        cacheIntegrationService = new CacheIntegrationServiceImpl();
        adsWithoutCachedImage = new ArrayList<Ad>();
        adsWithFreshlyCachedImage = new ConcurrentLinkedQueue<Ad>();
        adsWithAlreadyDisplayedCachedImage = new ConcurrentLinkedQueue<Ad>();
        adsWithoutCachedImageBackup = new ConcurrentLinkedQueue<Ad>();
        frequencyCapBlockedAds = new ConcurrentLinkedQueue<Ad>();
        failedToCache = new ConcurrentLinkedQueue<Ad>();
        this.creativeType = creativeType;
        cacheCursor = 0;
    }

    void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    @Nullable
    Ad fetchAdForDisplay() {
        Ad ad = null;

        // A rejected ad is dropped and the method recurses, so it ends with an accepted ad or with
        // both queues empty.
        if (!adsWithFreshlyCachedImage.isEmpty()) {
            ad = adsWithFreshlyCachedImage.remove();
            if (!adFilter.accepts(ad)) {
                return fetchAdForDisplay();
            }
            adsWithAlreadyDisplayedCachedImage.add(ad);
        } else if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
            ad = adsWithAlreadyDisplayedCachedImage.remove();
            if (!adFilter.accepts(ad)) {
                return fetchAdForDisplay();
            }
            adsWithAlreadyDisplayedCachedImage.add(ad);
        }

        // A refill starts even when null is returned, so an empty queue keeps trying to cache.
        helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);

        return ad;
    }

    String getQueueId() {
        return queueId;
    }

    synchronized void update() {
        List<Ad> ads = queueService.fetchAds(queueId);

        // Everything is cleared before the fetch result is checked, so an empty result leaves
        // nothing to display.
        adsWithFreshlyCachedImage.clear();
        adsWithAlreadyDisplayedCachedImage.clear();
        adsWithoutCachedImageBackup.clear();
        failedToCache.clear();
        frequencyCapBlockedAds.clear();

        adsWithoutCachedImage.clear();

        if (ads != null && !ads.isEmpty()) {
            adsWithoutCachedImage.addAll(ads);
        } else {
            Tapdaq.tapdaq().callbacks().hasNoAdsAvailable(creativeType);
            return;
        }

        helper.threadStarter(new CacheRunnable(), Thread.MIN_PRIORITY);
    }

    private void cacheToTheMax() {
        if (!failedToCache.isEmpty()) {
            cachePreviouslyFailed();
        }

        // With max 5, 2 fresh and 1 failed, 2 new downloads start; a result of 0 or less skips the
        // loop.
        int numberOfAdsNeededToCache = Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts() - adsWithFreshlyCachedImage.size() - failedToCache.size();
        ArrayList<Ad> correctlyOrderedAdsForCaching = new ArrayList<Ad>();

        for (int i = 0; i < numberOfAdsNeededToCache; i++) {
            Ad adForCaching = getAdForCaching();
            if (adForCaching != null) {
                correctlyOrderedAdsForCaching.add(adForCaching);
                cache(adForCaching);

            } else {
                Log.i("TAPDAQ", "No more ads available to cache.");
                break;
            }
        }

        // Threads finish in any order, so the ads that cached are moved to the tail of the fresh
        // queue in pick order.
        waitUntilCachingIsDone();
        correctlyOrderedAdsForCaching.retainAll(adsWithFreshlyCachedImage);
        adsWithFreshlyCachedImage.removeAll(correctlyOrderedAdsForCaching);
        adsWithFreshlyCachedImage.addAll(correctlyOrderedAdsForCaching);
    }

    private void waitUntilCachingIsDone() {

        // grow the waiting time by half every round until all ads are cached.
        int millisecondsToWait = 5;
        while (currentNumberOfCachesOngoing.get() > 0) {
            waitForMilliseconds(millisecondsToWait);

            // The compound assignment truncates, giving waits of 5, 7, 10, 15 ms and so on.
            millisecondsToWait += millisecondsToWait * 0.5;
        }
    }

    private void waitForMilliseconds(int millisecondsToWait) {
        try {
            Thread.sleep(millisecondsToWait);

        } catch (InterruptedException e) {
            Log.e("TAPDAQ", "Timed out while waiting!", e);
        }
    }

    private void cachePreviouslyFailed() {
        Iterator<Ad> iterator = failedToCache.iterator();
        while (iterator.hasNext()) {
            Ad ad = iterator.next();
            cache(ad);
            // The ad leaves the failed queue as its retry starts; a repeat failure adds it back.
            iterator.remove();
        }
    }

    private void cache(Ad adForCaching) {
        CacheSingleAdRunnable cacheSingleAdRunnable = new CacheSingleAdRunnable(adForCaching);
        // Raised before the thread starts so the wait loop cannot see zero before the download
        // begins.
        currentNumberOfCachesOngoing.incrementAndGet();
        helper.threadStarter(cacheSingleAdRunnable, Thread.MIN_PRIORITY);
    }

    /**
     * Called after each successful download, so every new image evicts the newest previously shown
     * ad.
     */
    private void removeLastFromAlreadyDisplayed() {
        Object[] alreadyDisplayed = adsWithAlreadyDisplayedCachedImage.toArray();
        Ad adToRemove = alreadyDisplayed.length == 0 ? null : (Ad) alreadyDisplayed[alreadyDisplayed.length - 1];
        adsWithAlreadyDisplayedCachedImage.remove(adToRemove);
    }

    @Nullable
    synchronized Ad getAdForCaching() {
        updateFrequencyCappedAds();
        Ad resultingAd = null;

        while (!adsWithoutCachedImage.isEmpty()) {

            // Removals shift later ads left, so the cursor may fall past the end and must wrap.
            if (cacheCursor >= adsWithoutCachedImage.size()) {
                cacheCursor = 0;
            }
            resultingAd = adsWithoutCachedImage.get(cacheCursor);

            // After a removal the cursor stays put, since the next ad has moved into its slot;
            // blocked ads are discarded for good.
            if (adFilter.idfaRestricted(resultingAd)) {
                adsWithoutCachedImage.remove(resultingAd);
                continue;
            }

            if (adFilter.hasReachDeveloperFrequencyCap(resultingAd)) {
                frequencyCapBlockedAds.add(resultingAd);
                adsWithoutCachedImage.remove(resultingAd);
                continue;
            }

            if (adFilter.hasReachedDefaultFrequencyPreference(resultingAd)) {
                adsWithoutCachedImageBackup.add(resultingAd);
                adsWithoutCachedImage.remove(resultingAd);
                continue;
            }

            cacheCursor++;
            return resultingAd;
        }

        // With no regular candidate left, one backup ad is moved back to the list and returned,
        // giving its image another chance.
        if (!adsWithoutCachedImageBackup.isEmpty()) {
            resultingAd = adsWithoutCachedImageBackup.remove();
            adsWithoutCachedImage.add(resultingAd);

        } else {
            resultingAd = null;
        }

        return resultingAd;
    }

    /**
     * Ads whose cap has lapsed rejoin the candidate list at its end.
     */
    private void updateFrequencyCappedAds() {
        Iterator<Ad> iterator = frequencyCapBlockedAds.iterator();
        while (iterator.hasNext()) {
            Ad ad = iterator.next();
            if(!adFilter.hasReachDeveloperFrequencyCap(ad)) {
                adsWithoutCachedImage.add(ad);
                iterator.remove();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("AdQueue{");
        stringBuilder.append("total number of ads=").append(adsWithoutCachedImage.size());
        stringBuilder.append(", number of cached ads=").append(adsWithFreshlyCachedImage.size() + adsWithAlreadyDisplayedCachedImage.size());
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    private class CacheSingleAdRunnable implements Runnable {

        private final Ad adForCaching;

        public CacheSingleAdRunnable(Ad adForCaching) {
            this.adForCaching = adForCaching;
        }

        /**
         * On failure the ad goes to failedToCache for retry; on success it is appended to the
         * fresh queue, hasAdsAvailable fires and one shown ad is evicted.
         */
        public void run() {
            boolean cachedOK = cacheIntegrationService.cache(adForCaching);
            if (!cachedOK) {
                failedToCache.add(adForCaching);
            } else {
                adsWithFreshlyCachedImage.add(adForCaching);
                Tapdaq.tapdaq().callbacks().hasAdsAvailable(creativeType);

                if (!adsWithAlreadyDisplayedCachedImage.isEmpty()) {
                    removeLastFromAlreadyDisplayed();
                }
            }
            currentNumberOfCachesOngoing.decrementAndGet();
        }
    }

    // used to manage cache thread.
    private class CacheRunnable implements Runnable {

        public void run() {
            // A run that starts during a pass only sets repeatCache, so the active run performs at
            // most one extra pass.
            if (cacheIsCurrentlyOngoing) {
                repeatCache = true;
            } else {
                cacheIsCurrentlyOngoing = true;

                cacheToTheMax();
                if (repeatCache) {
                    cacheToTheMax();
                    repeatCache = false;
                }

                cacheIsCurrentlyOngoing = false;
            }
        }
    }
}
