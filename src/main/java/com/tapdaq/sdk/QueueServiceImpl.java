/*
 * Fetches ad queues and blocked targeting ids from the server through the queue integration
 * service and turns the replies into SDK state. fetchAds maps one queue's adverts JSON to native
 * ads (adverts that carry a metadata object) or to interstitial ads.
 * updateQueueIdsAndCorrespondingQueues reconciles the shared per-creative-type queue map from
 * Tapdaq.tapdaq() with the fetched ids in three ordered passes, then saves the ids to the "tapdaq"
 * shared preferences. Each server call authenticates with the application id and client key joined
 * by a colon.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueueServiceImpl implements QueueService {

    private final TapdaqQueueIntegrationService integrationService = new TapdaqQueueIntegrationServiceImpl();

    /**
     *  Fetches an ad queue and converts it to a list of ads
     *
     * @param queueId to get ads from (after fetch)
     * @return list of ads
     */
    @Override
    public List<Ad> fetchAds(String queueId) {
        // A null queue id skips the network call and is treated like a failed fetch.
        JSONObject fetchedQueue = validateQueueIdAndFetch(queueId);
        List<Ad> ads = fetchedQueue == null
                ? new ArrayList<Ad>()
                : convertToAds(fetchedQueue);

        if (fetchedQueue == null)
            Log.e("TAPDAQ", "Failed to fetch ad queue from server! queueId=" + queueId);

        // A failed fetch gives an empty list. If the fetched JSON cannot be parsed, convertToAds
        // returns null instead, so callers can get either result.
        return ads;
    }

    /**
     *  Fetches queue ids from server and associated CreativeTypes and updates the SDK with the values.
     *
     * @param context used to write the queue ids to shared preferences
     */
    @Override
    public void updateQueueIdsAndCorrespondingQueues(Context context) {
        JSONObject fetchedQueueIdsJSON = integrationService.fetchQueueIds(getCredentials(),
                Tapdaq.tapdaq().config().getSupportedCreativeTypes(),
                Tapdaq.tapdaq().properties().resolution(),
                Tapdaq.tapdaq().properties().country(),
                Tapdaq.tapdaq().properties().androidVersion());

        // A null reply leaves the stored queues and preferences unchanged.
        if (!ValidationLog.notNull(fetchedQueueIdsJSON, "Failed to fetch queue ids from server"))
            return;

        // This map is the SDK's live queue state, and the passes below change it in place.
        Map<CreativeType, AdQueue> queues = Tapdaq.tapdaq().getQueues();

        Map<CreativeType, String> fetchedQueueIds;
        try {
            JSONArray fetchedQueueIdJSONArray = fetchedQueueIdsJSON.getJSONArray("queueIdList");
            Log.i("TAPDAQ", "Fetched " + fetchedQueueIdJSONArray.length() + " queueIds from the server");
            fetchedQueueIds = convertFetchedJSONToMap(fetchedQueueIdJSONArray);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Couldn't convert fetched queue ids to JSON!", e);
            // A missing queueIdList or a malformed entry stops here, before any queue is changed.
            return;
        }

        Log.i("TAPDAQ", "Updating queue ids to matched the fetched ones.");
        // The order matters. After removal and addition, every fetched creative type has a stored
        // queue. updateQueueIdsAndQueues relies on this when it reads each queue's id without a
        // null check.
        removeRedundantQueuesFromStored(queues, fetchedQueueIds);
        addNewQueuesToStored(queues, fetchedQueueIds);
        updateQueueIdsAndQueues(queues, fetchedQueueIds);

        Log.i("TAPDAQ", "Writing queue ids to shared preferences.");
        writeQueueIdsToSharedPreferences(queues, context);

        Log.i("TAPDAQ", "Done updating queue ids.");
    }

    /**
     *  Fetches blocked targeting ids from server and updates the SDK with the values.
     *
     * @param context used to write the blocked targeting ids to shared preferences
     */
    @Override
    public void updateBlockedTargetingIds(Context context) {
        Log.i("TAPDAQ", "IDFA blocking is enabled. Will now update blocked targeting ids.");

        List<String> blockedTargetingIds = new ArrayList<String>();

        try {
            JSONArray blockedTargetingIdsJSONArray = integrationService.fetchBlockedTargetingIds(getCredentials(), Tapdaq.tapdaq().properties().getIdfa());
            if (!ValidationLog.notNull(blockedTargetingIdsJSONArray, "Failed to fetch blocked targeting ids from server"))
                return;

            Log.i("TAPDAQ", "Fetched " + blockedTargetingIdsJSONArray.length() + " blocked targeting ids from the server");

            for (int i = 0; i < blockedTargetingIdsJSONArray.length(); i++)
                blockedTargetingIds.add(blockedTargetingIdsJSONArray.getString(i));

            // Excluded ids reach the SDK only after every entry has parsed. A bad entry returns
            // early, so neither the SDK nor the preferences change.
            Tapdaq.tapdaq().updateExcludedTargetingIds(blockedTargetingIds);
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Couldn't convert fetched targeting ids to JSON!", e);
            return;
        }

        Log.i("TAPDAQ", "Writing blocked targeting ids to shared preferences.");
        writeTargetingIdsToSharedPreferences(blockedTargetingIds, context);

        Log.i("TAPDAQ", "Done updating blocked targeting ids.");
    }

    private void removeRedundantQueuesFromStored(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {
        for (CreativeType creativeType : storedQueues.keySet())
            if (!fetchedQueueIds.containsKey(creativeType))
                storedQueues.remove(creativeType);
    }

    private void addNewQueuesToStored(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {

        for (CreativeType creativeType : fetchedQueueIds.keySet()) {
            if (!storedQueues.containsKey(creativeType))
                storedQueues.put(creativeType, new AdQueue(creativeType));
        }
    }

    /**
     * Only a queue whose id is unset or different gets the new id and an update() call. For
     * example, stored q1 with fetched q1 leaves that queue alone, while stored q1 with fetched q2
     * sets q2 and refreshes the queue.
     */
    private void updateQueueIdsAndQueues(Map<CreativeType, AdQueue> storedQueues, Map<CreativeType, String> fetchedQueueIds) {
        for (CreativeType creativeType : fetchedQueueIds.keySet()) {

            AdQueue storedAdQueue = storedQueues.get(creativeType);
            String fetchedQueueId = fetchedQueueIds.get(creativeType);
            String storedQueueId = storedAdQueue.getQueueId();

            if (storedQueueId == null || !storedQueueId.equals(fetchedQueueId)) {
                storedAdQueue.setQueueId(fetchedQueueId);
                storedAdQueue.update();
            }
        }
    }

    /**
     * Stores creativeType:queueId pairs separated by semicolons and skips queues that have no id.
     * Two queues give A:q1;B:q2 once the trailing semicolon is removed, and an empty map stores an
     * empty string. apply() updates memory at once and writes to disk in the background.
     */
    private void writeQueueIdsToSharedPreferences(Map<CreativeType, AdQueue> storedQueues, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);

        StringBuilder queueIdsStringBuilder = new StringBuilder();

        for (CreativeType creativeType : storedQueues.keySet()) {

            AdQueue adQueue = storedQueues.get(creativeType);
            String queueId = adQueue.getQueueId();

            if (queueId != null)
                queueIdsStringBuilder.append(creativeType).append(":").append(queueId).append(";");
        }

        if (queueIdsStringBuilder.length() != 0)
            queueIdsStringBuilder.deleteCharAt(queueIdsStringBuilder.lastIndexOf(";"));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("queueIds", queueIdsStringBuilder.toString());
        editor.apply();
    }

    /**
     * Uses the same scheme as the queue ids: the ids [a, b] become a;b, and an empty list stores
     * an empty string.
     */
    private void writeTargetingIdsToSharedPreferences(List<String> blockedTargetingIds, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);

        StringBuilder blockedTargetingIdsStringBuilder = new StringBuilder();

        for (String targetingId : blockedTargetingIds)
            blockedTargetingIdsStringBuilder.append(targetingId).append(";");

        if (blockedTargetingIdsStringBuilder.length() != 0)
            blockedTargetingIdsStringBuilder.deleteCharAt(blockedTargetingIdsStringBuilder.lastIndexOf(";"));

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("blockedTargetingIds", blockedTargetingIdsStringBuilder.toString());
        editor.apply();
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    /**
     * If the server lists a creative type more than once, the first queueId wins and later ones
     * are ignored. An entry missing creativeType or queueId throws and ends the whole conversion.
     */
    private Map<CreativeType, String> convertFetchedJSONToMap(JSONArray fetchedQueueJSONArray) throws JSONException {
        Map<CreativeType, String> fetchedQueueIds = new HashMap<CreativeType, String>();

        for (int i = 0; i < fetchedQueueJSONArray.length(); i++) {
            JSONObject queueIdJSONObject = fetchedQueueJSONArray.getJSONObject(i);

            CreativeType creativeType = CreativeType.toEnum(queueIdJSONObject.getString("creativeType"));
            String queueId = queueIdJSONObject.getString("queueId");

            if (!fetchedQueueIds.containsKey(creativeType))
                fetchedQueueIds.put(creativeType, queueId);
        }

        return fetchedQueueIds;
    }

    /**
     * An advert with a metadata object becomes a NativeAd; any other advert becomes an
     * InterstitialAd. One malformed advert discards the whole list and the method returns null.
     */
    private List<Ad> convertToAds(JSONObject fetchedQueueJSON) {
        List<Ad> ads = new ArrayList<>();

        try {
            JSONArray adverts = fetchedQueueJSON.getJSONArray("adverts");
            for (int i = 0; i < adverts.length(); i++) {
                JSONObject advert = adverts.getJSONObject(i);

                if (advert.has("metadata"))
                    ads.add(convertToNativeAd(advert));
                else
                    ads.add(convertToInterstitialAd(advert));
            }
        } catch (JSONException e) {
            Log.e("TAPDAQ", "Could not convert json queues to ads!", e);
            ads = null;
        }

        return ads;
    }

    /**
     * appId, targetingId, storeId, creativeId and imageUrl are required and throw if absent.
     * subscriptionId and customUrl default to null, and isBlockingInstalledApp defaults to false.
     */
    private InterstitialAd convertToInterstitialAd(JSONObject advert) throws JSONException {
        InterstitialAd ad = new InterstitialAd(
                advert.getString("appId"),
                advert.has("subscriptionId") ? advert.getString("subscriptionId") : null,
                advert.getString("targetingId"),
                advert.getString("storeId"),
                advert.has("customUrl") ? advert.getString("customUrl") : null,
                advert.has("isBlockingInstalledApp") && advert.getBoolean("isBlockingInstalledApp"));

        ad.setCreative(new Creative(advert.getString("creativeId"), advert.getString("imageUrl")));

        return ad;
    }

    /**
     * Uses the same advert fields and defaults as an interstitial, plus eleven required metadata
     * strings; any missing metadata key throws.
     */
    private NativeAd convertToNativeAd(JSONObject advert) throws JSONException {
        JSONObject metadata = advert.getJSONObject("metadata");

        NativeAd ad = new NativeAd(
                advert.getString("appId"),
                advert.has("subscriptionId") ? advert.getString("subscriptionId") : null,
                advert.getString("targetingId"),
                advert.getString("storeId"),
                advert.has("customUrl") ? advert.getString("customUrl") : null,
                advert.has("isBlockingInstalledApp") && advert.getBoolean("isBlockingInstalledApp"),
                metadata.getString("iconUrl"),
                metadata.getString("appName"),
                metadata.getString("description"),
                metadata.getString("ageRating"),
                metadata.getString("appSize"),
                metadata.getString("averageReview"),
                metadata.getString("totalReviews"),
                metadata.getString("category"),
                metadata.getString("appVersion"),
                metadata.getString("price"),
                metadata.getString("currency")
        );

        ad.setCreative(new Creative(advert.getString("creativeId"), advert.getString("imageUrl")));

        return ad;
    }

    @Nullable
    private JSONObject validateQueueIdAndFetch(String queueId) {
        return queueId != null
                ? integrationService.fetchAdQueue(getCredentials(), queueId)
                : null;
    }

    /**
     * Builds applicationId:clientKey from the SDK properties, reading them again on each call.
     */
    private String getCredentials() {
        return Tapdaq.tapdaq().properties().getApplicationId() + ":" + Tapdaq.tapdaq().properties().getClientKey();
    }
}
