/*
 * JSON key names for the queue-id list: the list key, each entry's queue id and creative type, and
 * four interstitial creative-type values split by orientation and slim or fat.
 */
package com.tapdaq.sdk;

public class QueueIdJSON {
    static final String QUEUE_IDS = "queueIdList";

    static final String QUEUE_ID = "queueId";

    static final String CREATIVE_TYPE = "creativeType";
    static final String CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT = "INTERSTITIAL_LANDSCAPE_FAT";
    static final String CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_SLIM = "INTERSTITIAL_LANDSCAPE_SLIM";
    static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT = "INTERSTITIAL_PORTRAIT_FAT";
    static final String CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM = "INTERSTITIAL_PORTRAIT_SLIM";

}
