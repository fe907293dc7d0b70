/*
 * Declares the network calls for ad queues: blocked targeting ids for an advertising id, one
 * queue's contents, and queue ids for a device's supported creative types.
 */
package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TapdaqQueueIntegrationService  {

        JSONArray fetchBlockedTargetingIds(String applicationAdsKey, String idfa);
        JSONObject fetchAdQueue(String applicationAdsKey, String queueId);
        JSONObject fetchQueueIds(String applicationAdsKey, List<CreativeType> supportedCreativeTypes, String resolution, String country, String androidVersion);

}
