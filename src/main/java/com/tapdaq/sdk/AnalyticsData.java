/*
 * Base for analytics events, holding a targeting id, creative id and creative type fixed at
 * construction.
 */
package com.tapdaq.sdk;

abstract class AnalyticsData {

    final String targetingId;
    final String creativeId;
    final CreativeType creativeType;

    public AnalyticsData(String targetingId, String creativeId, CreativeType creativeType) {

        this.targetingId = targetingId;
        this.creativeId = creativeId;
        this.creativeType = creativeType;
    }

    public String getTargetingId() {
        return targetingId;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public CreativeType getCreativeType() {
        return creativeType;
    }
}
