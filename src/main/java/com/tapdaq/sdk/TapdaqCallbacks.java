package com.tapdaq.sdk;

/**
 * Every method is empty, so a subclass can override only the interstitial and ad-availability
 * events it handles.
 */
public class TapdaqCallbacks {

    public void willDisplayInterstitial() { }
    public void didDisplayInterstitial() { }
    public void didFailToDisplayInterstitial() { }
    public void didCloseInterstitial() { }
    public void didClickInterstitial() { }

    public void hasNoAdsAvailable(CreativeType creativeType) { }
    public void hasAdsAvailable(CreativeType creativeType) { }
}
