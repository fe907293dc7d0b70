package com.tapdaq.sdk;

import android.util.Base64;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Posts analytics JSON with Basic auth and reports the HTTP status code.
 */
class TapdaqAnalyticsIntegrationServiceImpl implements TapdaqAnalyticsIntegrationService {

    /**
     *  Sends bootUp analytics information
     *
     * @param mainJSONObject that will be sent
     * @return an http status code
     */
    @Override
    public int bootUp(JSONObject mainJSONObject) {
        String endpoint = getBaseUrl() + TapdaqAnalyticsUrl.BOOTUP;
        return postRequest(getCredentials(), endpoint, mainJSONObject);
    }

    /**
     *  Posts a json object to an endpoint and returns the status code
     *
     * @param mainJSONObject that will be sent
     * @return an http status code
     */
    @Override
    public int sendImpression(JSONObject mainJSONObject) {
        String endpoint = getBaseUrl() + TapdaqAnalyticsUrl.IMPRESSION;
        return postRequest(getCredentials(), endpoint, mainJSONObject);
    }

    /**
     *  Posts a click json object to an endpoint and returns the status code.
     *
     * @param mainJSONObject that will be sent
     * @return an http status code
     */
    @Override
    public int click(JSONObject mainJSONObject) {
        String endpoint = getBaseUrl() + TapdaqAnalyticsUrl.CLICK;
        return postRequest(getCredentials(), endpoint, mainJSONObject);
    }

    /**
     *  Posts a json object to an endpoint and returns the status code
     *
     * @param credentials to authorize with
     * @param endpoint to post to
     * @param mainJSONObject to post
     * @return 0 if there was an exception sending the data, the http status code otherwise
     */
    private int postRequest(String credentials, String endpoint, JSONObject mainJSONObject) {
        // Any failure to build or send the request yields status 0, which callers treat as not OK.
        HttpPost httppost = new HttpPost(endpoint);

        // NO_WRAP keeps line breaks out of the encoded value, which has to sit on one header line.
        String credentialsBase64 =
                new String(Base64.encode(credentials.getBytes(),Base64.NO_WRAP));

        httppost.setHeader("Authorization", "Basic " + credentialsBase64);
        // Matches the sdkIdentifier placed in the JSON body.
        httppost.setHeader("sdkIdentifier", "android-sdk_2.0.0");

        int statusCode = 0;
        try {
            StringEntity se = new StringEntity(mainJSONObject.toString());
            se.setContentType(new BasicHeader("Content-Type", "application/json"));
            httppost.setEntity(se);

            HttpResponse httpResponse = getNewHttpClient().execute(httppost);
            statusCode = httpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            Log.e("TAPDAQ", "Something went wrong while trying to post analytics!", e);
        }

        return statusCode;
    }

    /**
     * Package-private so a different client can be supplied in its place.
     */
    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    private String getCredentials() {
        return Tapdaq.tapdaq().properties().getApplicationId() + ":" + Tapdaq.tapdaq().properties().getClientKey();
    }

    /**
     * Test adverts switch every analytics call to BASE_URL_TEST.
     */
    private String getBaseUrl() {
        return Tapdaq.tapdaq().config().testAdvertsEnabled()
                ? TapdaqAnalyticsUrl.BASE_URL_TEST.toString()
                : TapdaqAnalyticsUrl.BASE_URL.toString();
    }
}
