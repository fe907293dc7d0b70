/*
 * Analytics record for an ad being shown, carrying targeting id, creative id and creative type.
 */
package com.tapdaq.sdk;

public class ImpressionData extends AnalyticsData {
    public ImpressionData(String targetingId, String creativeId, CreativeType creativeType) {
        super(targetingId, creativeId, creativeType);
    }
}
