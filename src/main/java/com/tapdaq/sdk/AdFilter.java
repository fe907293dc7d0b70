/*
 * Decides whether an ad may be shown or cached, by comparing today's impression count for its
 * creative with the configured frequency cap and default frequency preference, and by asking the
 * shared singleton whether the ad is blocked. Each check reads live config and counts, so results
 * change as impressions are recorded.
 */
package com.tapdaq.sdk;

import android.util.Log;

class AdFilter {

    public boolean accepts(Ad ad) {
        int frequencyCap = Tapdaq.tapdaq().config().getFrequencyCap();

        // A cap of zero or less turns capping off; with cap 3 and 3 impressions today the ad is
        // rejected.
        if (0 < frequencyCap) {
            Creative creative = ad.getCreative();
            if (frequencyCap <= Tapdaq.tapdaq().getNumberOfImpressionsToday(creative)) {
                Log.i("TAPDAQ", "Ad has reached frequency cap. Expires: " + Tapdaq.tapdaq().properties().getFrequencyCapExpiration().toGMTString());
                return false;
            }
        }

        return !idfaRestricted(ad);
    }

    public boolean hasReachDeveloperFrequencyCap(Ad ad) {
        int frequencyCap = Tapdaq.tapdaq().config().getFrequencyCap();

        if(0 < frequencyCap) {
            Creative creative = ad.getCreative();
            int numberOfImpressions = Tapdaq.tapdaq().getNumberOfImpressionsToday(creative);
            if(numberOfImpressions >= frequencyCap) {
                Log.i("TAPDAQ", "Ad has reached frequency cap. Expires: " + Tapdaq.tapdaq().properties().getFrequencyCapExpiration().toGMTString());
                return true;
            }
        }

        return false;
    }

    public boolean idfaRestricted(Ad ad) {
        return Tapdaq.tapdaq().isBlocked(ad);
    }

    public boolean hasReachedDefaultFrequencyPreference(Ad ad) {
        Creative creative = ad.getCreative();
        int frequencyPreference = Tapdaq.tapdaq().config().getDefaultFrequencyPreference();
        int numberOfImpressionsToday = Tapdaq.tapdaq().getNumberOfImpressionsToday(creative);

        // Unlike the cap, there is no positive guard here, so a preference of 0 makes every ad
        // count as reached.
        return numberOfImpressionsToday >= frequencyPreference;
    }
}
