package com.tapdaq.sdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface TapdaqQueueIntegrationService  {

        JSONArray fetchBlockedTargetingIds (String applicationId, String authKey);
        JSONObject fetchAdQueue(String applicationId, String authKey);
        JSONObject fetchQueueIds(String applicationId, List<CreativeType> supportedCreativeTypes, String authKey, String idfa, String consumerId);

}
