package com.tapdaq.sdk;

import org.json.JSONObject;

interface TapdaqAnalyticsIntegrationService {
    int bootUp(JSONObject mainJSONObject);
    int sendImpression(JSONObject mainJSONObject);
    int click(JSONObject mainJSONObject);
}
