/*
 * Interstitial ad with no state of its own; it hands its ids, URL and install-blocking setting to
 * Ad.
 */
package com.tapdaq.sdk;

public class InterstitialAd extends Ad {

    public InterstitialAd(String applicationId, String subscriptionId, String targetingId, String storeId,
                          String customUrl, boolean isBlockingIfAlreadyInstalled) {

        super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled);
    }
}
