/*
 * Builds authenticated GET requests for three ad-server endpoints and turns each response body
 * into JSON. Each public fetch method builds query pairs and appends them to a base URL chosen by
 * the test-adverts setting. The URL goes to getResponse, and the reply flows through getJSONString
 * into getJsonObject or getJsonArray. A non-2xx reply makes getResponse sleep ten seconds and call
 * itself again, so a fetch blocks the calling thread until a 2xx arrives, an IOException occurs or
 * the thread is interrupted. Failures end as a null return rather than an exception.
 */
package com.tapdaq.sdk;

import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TapdaqQueueIntegrationServiceImpl implements TapdaqQueueIntegrationService {

    private static final String TAG = "TAPDAQ";

    @Override
    @Nullable
    public JSONObject fetchQueueIds(String applicationAdsKey, List<CreativeType> supportedCreativeTypes, String resolution, String country, String androidVersion) {
        List<NameValuePair> parameters = createParameters(
                createParameterPair(AdUrls.PARAM_CREATIVE_TYPES, getCommaSeparatedString(supportedCreativeTypes)),
                createParameterPair(AdUrls.PARAM_RESOLUTION, resolution),
                createParameterPair(AdUrls.PARAM_COUNTRY, country),
                createParameterPair(AdUrls.PARAM_OS_VERSION, androidVersion),
                createParameterPair(AdUrls.PARAM_OS, AdUrls.VALUE_OS));
        String fetchQueueIdsUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_QUEUE_IDS.toString(), parameters);
        return getJsonObject(getResponse(applicationAdsKey, fetchQueueIdsUrl));
    }

    @Override
    @Nullable
    public JSONObject fetchAdQueue(String applicationAdsKey, String queueId) {
        String fetchAdQueueUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_ADS.toString(),
                createParameters(createParameterPair(AdUrls.PARAM_QUEUE_ID, queueId)));
        return getJsonObject(getResponse(applicationAdsKey, fetchAdQueueUrl));
    }

    @Override
    @Nullable
    public JSONArray fetchBlockedTargetingIds(String applicationAdsKey, String idfa) {
        String fetchBlockedTargetingIdsUrl = generateUrlWithParameters(getAdBaseUrl() + AdUrls.URL_FETCH_BLOCKED_TARGETING_IDS.toString(),
                createParameters(createParameterPair(AdUrls.PARAM_IDFA, idfa)));
        return getJsonArray(getResponse(applicationAdsKey, fetchBlockedTargetingIdsUrl));
    }

    /**
     * Returns null when the body is not a JSON array, including when getResponse returned null and
     * the body string is therefore empty.
     */
    private JSONArray getJsonArray(HttpResponse response) {
        JSONArray jsonArray;
        String json = getJSONString(response);
        try {
            jsonArray = new JSONArray(json);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to transform response to JSON.", e);
            jsonArray = null;
        }
        return jsonArray;
    }

    /**
     * Same path as getJsonArray but expects an object; an empty body from a failed request makes
     * the JSONObject constructor throw, so the result is null.
     */
    @Nullable
    private JSONObject getJsonObject(HttpResponse response) {
        JSONObject jsonObject;
        String json = getJSONString(response);
        try {
            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to transform response to JSON.", e);
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Sends the key as HTTP Basic credentials: its default-charset bytes are Base64-encoded with
     * NO_WRAP, so no line break ends up inside the header value.
     */
    private HttpResponse getResponse(String applicationAdsKey, String url) {
        HttpGet httpGet = new HttpGet(url);
        String encodedCredentials = new String(Base64.encode(applicationAdsKey.getBytes(), Base64.NO_WRAP));
        httpGet.setHeader("Authorization", "Basic " + encodedCredentials);
        httpGet.setHeader("sdkIdentifier", "android-sdk_2.0.0");
        HttpResponse response = null;
        try {
            response = getNewHttpClient().execute(httpGet);
            // Each retry is a recursive call, so a server that keeps answering 503 adds one stack
            // frame and one ten-second wait per attempt.
            if (!isHttpOk(response.getStatusLine().getStatusCode())) {
                // Non-2xx: wait and try again
                Log.i(TAG, "Retrying fetching (will repeat every 10 seconds)");
                Thread.sleep(10000);
                response = getResponse(applicationAdsKey, url);
            }
        }catch (IOException e) {
            // Here the response was never assigned, so null is returned and later becomes a null
            // JSON result.
            Log.e(TAG, "Failed to fetch from the server.", e);
        }catch (InterruptedException e) {
            Log.e(TAG, "Tapdaq thread was interrupted!)");
            // Restores the interrupt flag that sleep cleared, so code further up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            response = null;
        }
        return response;
    }

    /**
     * Reads the whole body line by line and joins the lines without separators, which JSON parsing
     * tolerates. If reading fails partway, whatever was read so far is returned.
     */
    private String getJSONString(HttpResponse response) {
        BufferedReader streamReader = null;
        StringBuilder responseStrBuilder = new StringBuilder();
        if (response == null)
            return "";
        try {
            InputStream inputStream = response.getEntity().getContent();
            streamReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String inputStr;
            while ((inputStr = streamReader.readLine()) != null) {
                responseStrBuilder.append(inputStr);
            }
            streamReader.close();
        }catch (IOException e) {
            Log.e(TAG, "Failed to transform response to JSON.", e);
        }
        return responseStrBuilder.toString();
    }

    private BasicNameValuePair createParameterPair(AdUrls parameterKey, Object parameterValue) {
        return new BasicNameValuePair(parameterKey.toString(), parameterValue.toString());
    }

    private List<NameValuePair> createParameters(NameValuePair ... pairs) {
        return Arrays.asList(pairs);
    }

    /**
     * format joins the pairs with & and percent-encodes them in UTF-8, so a pair k with value "a
     * b" yields "?k=a+b".
     */
    private String generateUrlWithParameters(String url, List<NameValuePair> queryParameters) {
        return url + "?" + URLEncodedUtils.format(queryParameters, "UTF-8");
    }

    HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    /**
     * Appends each type's JSON form plus a comma, then cuts the final character, so two types with
     * forms x and y give "x,y".
     */
    private String getCommaSeparatedString(List<CreativeType> creativeTypes) {
        StringBuilder result = new StringBuilder();
        for (CreativeType creativeType : creativeTypes) {
            result.append(creativeType.toStringForJSON());
            result.append(",");
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Reads the global config on every call, so toggling test adverts takes effect on the next
     * fetch.
     */
    private String getAdBaseUrl() {
        return Tapdaq.tapdaq().config().testAdvertsEnabled() ? AdUrls.TEST_BASE.toString() : AdUrls.BASE.toString();
    }

    private boolean isHttpOk(int statusCode) {
        // Accepts 200 through 299 only: 204 passes, while 304 or 404 triggers the retry in
        // getResponse.
        boolean isHttpOk = HttpStatus.SC_OK <= statusCode && HttpStatus.SC_MULTIPLE_CHOICES > statusCode;
        if(!isHttpOk) {
            Log.w(TAG, "Queue/queue id/blocked targeting id fetching http response code: " + statusCode);
        }
        return isHttpOk;
    }
}
