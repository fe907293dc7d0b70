/*
 * Builds analytics JSON payloads for boot-up, impression and click events from the SDK's device
 * properties and passes each to the analytics integration service, which posts it. Impression and
 * click share addAnalyticsData, and every payload nests a deviceUser object holding a device
 * object with its aspect ratio. Each public method reports success only for a 2xx status. If
 * building the JSON throws, the error is logged and the partly filled object is still sent.
 */
package com.tapdaq.sdk;

import android.os.Build;
import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class TapdaqAnalyticsServiceImpl implements TapdaqAnalyticsService {

    private final TapdaqAnalyticsIntegrationService integrationService = new TapdaqAnalyticsIntegrationServiceImpl();

    /**
     *  Collects analytics data and sends a bootUp report
     *
     * @return a boolean true if successful, false otherwise
     */
    @Override
    public boolean bootUp() {
        JSONObject mainJSONObject = new JSONObject();

        try {
            // Main object
            mainJSONObject.put("dateCreated", new Date().getTime());
            mainJSONObject.put("firstBootup", Tapdaq.tapdaq().properties().getIsFirstBootup());
            mainJSONObject.put("sdkIdentifier", "android-sdk_2.0.0");
            mainJSONObject.put("deviceUser", getDeviceUserJSON());
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating bootUp JSON for analytics!", e);
        }

        int responseCode = integrationService.bootUp(mainJSONObject);
        return isHttpOk(responseCode);
    }

    /**
     *  Collects analytics data for an impression and sends a report
     *
     * @param data to generate main json object from
     * @return a boolean true if successful, false otherwise
     */
    @Override
    public boolean sendImpression(ImpressionData data) {
        JSONObject mainJSONObject = new JSONObject();

        try {
            addAnalyticsData(data, mainJSONObject);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating impression JSON for analytics!", e);
        }

        int responseCode = integrationService.sendImpression(mainJSONObject);
        return isHttpOk(responseCode);
    }

    @Override
    public boolean click(ClickData data) {
        JSONObject mainJSONObject = new JSONObject();

        try {
            addAnalyticsData(data, mainJSONObject);
            // clickId is the only field a click adds over an impression. It is left out if
            // addAnalyticsData threw earlier.
            mainJSONObject.put("clickId", data.getClickId());
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Something went wrong while creating click JSON for analytics!", e);
        }

        int responseCode = integrationService.click(mainJSONObject);
        return isHttpOk(responseCode);
    }

    /**
     * Each put replaces any existing key. dateCreated is the current time in milliseconds since
     * the epoch.
     */
    private void addAnalyticsData(AnalyticsData data, JSONObject mainJSONObject) throws JSONException {
        mainJSONObject.put("advertiserId", Tapdaq.tapdaq().properties().getApplicationId());
        mainJSONObject.put("targetingId", data.getTargetingId());
        mainJSONObject.put("dateCreated", new Date().getTime());
        mainJSONObject.put("creativeId", data.getCreativeId());
        mainJSONObject.put("sdkIdentifier", "android-sdk_2.0.0");
        mainJSONObject.put("advertAspectRatio", getAdvertAspectRatioJSON(data));
        mainJSONObject.put("deviceUser", getDeviceUserJSON());
    }

    private JSONObject getDeviceUserJSON() throws JSONException {
        JSONObject deviceUserJSONObject = new JSONObject();

        deviceUserJSONObject.put("identifier", Tapdaq.tapdaq().properties().getIdfa());
        deviceUserJSONObject.put("country", Tapdaq.tapdaq().properties().country());
        deviceUserJSONObject.put("locale", Tapdaq.tapdaq().properties().locale());
        deviceUserJSONObject.put("resolution", Tapdaq.tapdaq().properties().resolution());
        deviceUserJSONObject.put("device", getDeviceJSON());

        return deviceUserJSONObject;
    }

    private JSONObject getDeviceJSON() throws JSONException {
        JSONObject deviceJSONObject = new JSONObject();

        // Joined with a hyphen, so manufacturer Acme and model X1 give Acme-X1.
        deviceJSONObject.put("deviceModel", Build.MANUFACTURER + "-" + Build.MODEL);
        deviceJSONObject.put("operatingSystem", "android");
        deviceJSONObject.put("operatingSystemVersion", Tapdaq.tapdaq().properties().androidVersion());
        deviceJSONObject.put("aspectRatio", getDeviceAspectRatioJSON());

        return deviceJSONObject;
    }

    private JSONObject getDeviceAspectRatioJSON() throws JSONException {
        JSONObject deviceAspectRatio = new JSONObject();

        deviceAspectRatio.put("height", Tapdaq.tapdaq().properties().getAspectRatioHeight());
        deviceAspectRatio.put("width", Tapdaq.tapdaq().properties().getAspectRatioWidth());

        return deviceAspectRatio;
    }

    /**
     * This ratio comes from the creative type rather than the device, so impression and click
     * payloads carry both ratios.
     */
    private JSONObject getAdvertAspectRatioJSON(AnalyticsData data) throws JSONException {
        JSONObject advertAspectRatio = new JSONObject();

        advertAspectRatio.put("height", CreativeAspectRatioService.getAspectRatioHeight(data.getCreativeType()));
        advertAspectRatio.put("width", CreativeAspectRatioService.getAspectRatioWidth(data.getCreativeType()));

        return advertAspectRatio;
    }

    /**
     * For example, 204 passes and 301 fails. A status of 0, which the integration service returns
     * when the post throws, also fails and is logged as a warning.
     */
    private boolean isHttpOk(int responseCode) {
        boolean isOk = 200 <= responseCode && 299 >= responseCode;
        if (!isOk)
            Log.w("TAPDAQ", "Analytics http response code: " + responseCode);

        return isOk;
    }

}
