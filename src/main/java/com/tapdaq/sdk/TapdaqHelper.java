/*
 * Collects the SDK's device-side plumbing: starting threads, readiness checks, showing
 * interstitial dialogs on the main thread, and saving state in the private "tapdaq"
 * SharedPreferences file. The two write methods set hasBeenInitialized along with the properties
 * and config. The two matching load methods return null until that flag is present. Impression
 * counters are stored as separate "ImpressionCounter;<creativeId>" integer keys, while queue ids,
 * blocked targeting ids and creative types are stored as ";"-joined strings. The frequency-cap
 * expiry is kept as epoch milliseconds, where 0 means it is not yet set.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

class TapdaqHelper {

    /**
     * Creates the thread through getThread, sets its priority and starts it; setPriority throws
     * IllegalArgumentException unless priority is within Thread.MIN_PRIORITY..Thread.MAX_PRIORITY.
     */
    void threadStarter(Runnable runnable, int priority) {
        Thread thread = getThread(runnable);
        thread.setPriority(priority);
        thread.start();
    }

    /**
     * The && chain short-circuits, so checking stops at the first failed condition and the later
     * messages never reach ValidationLog.
     */
    boolean isReadyToDisplayInterstitial(String applicationId, String clientKey,
                                         boolean hasBeenInitialized) {
        return ValidationLog.notNull(applicationId, "Tapdaq has not been intialized with credentials!")
                && ValidationLog.notNull(clientKey, "Tapdaq has not been intialized with credentials!")
                && ValidationLog.isTrue(hasBeenInitialized, "Tapdaq has not been initialized!");
    }

    /**
     * Requires all three of applicationId, clientKey and idfa to be present, which are keys that
     * writePropertiesToSharedPreferences stores; unlike the load methods, it ignores the
     * hasBeenInitialized flag.
     */
    boolean hasPreviouslyBeenInitialized(Context context) {
        boolean previouslyInitialized;
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        if (sharedPreferences.contains("applicationId")
                && sharedPreferences.contains("clientKey")
                && sharedPreferences.contains("idfa")) {
            Log.i("TAPDAQ", "Tapdaq has previously been initialized on this device.");
            previouslyInitialized = true;

        } else {
            Log.e("TAPDAQ", "Tapdaq has not previously been initialized on this device.");
            previouslyInitialized = false;

        }

        return previouslyInitialized;
    }

    boolean isReadyToInitialize(String applicationId, String clientKey, Context context) {
        return ValidationLog.notNull(applicationId, "ApplicationId is missing!")
                && ValidationLog.notNull(clientKey, "ClientKey is missing!")
                && ValidationLog.notNull(context, "Context is missing!");
    }

    /**
     * Android only lets dialogs be shown from the main thread, so the runnable runs inline when
     * already there; otherwise it is posted to the main looper, and this method returns before the
     * dialog appears.
     */
    void displayDialogOnUIThread(Context context, InterstitialAd interstitialToBeDisplayed) {
        Runnable displayDialogRunnable = getDialogDisplayerRunnable(context, interstitialToBeDisplayed);
        if (currentThreadIsUIThread()) {
            displayDialogRunnable.run();
        } else {
            (new Handler(Looper.getMainLooper())).post(displayDialogRunnable);
        }
    }

    boolean currentOrientationIsLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns null, not an empty map, when the "queueIds" entry is missing or empty, so callers
     * must check for null.
     */
    public Map<CreativeType, AdQueue> loadQueueIdsFromSharedPreferences(Context context) {
        Map<CreativeType, AdQueue> map = null;
        String queueIds = getSharedPreferences(context).getString("queueIds", null);
        if (queueIds != null && ! queueIds.isEmpty()) {
            String[] queueIdArray = queueIds.split(";");
            map = transformQueueIdsToMapOfAdQueues(queueIdArray);
        }
        return map;
    }
    /**
     * Stats are sent with the dialog's impression data before show() is called, and
     * didDisplayInterstitial fires only after show() returns.
     */
    private Runnable getDialogDisplayerRunnable(final Context context, final InterstitialAd interstitialToBeDisplayed) {
        return new Runnable() {
            @Override
            public void run() {
                InterstitialDialog dialog = getInterstitialDialog(context, interstitialToBeDisplayed);
                Tapdaq.tapdaq().sendStats(dialog.getImpressionData(), context);
                dialog.show();
                Tapdaq.tapdaq().callbacks().didDisplayInterstitial();
            }
        };
    }

    private boolean currentThreadIsUIThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    Thread getThread(Runnable runnable) {
        return new Thread(runnable);
    }

    InterstitialDialog getInterstitialDialog(Context context, InterstitialAd interstitialToBeDisplayed) {
        return new InterstitialDialog(context, interstitialToBeDisplayed);
    }

    /**
     * The Play services lookup is not allowed on the main thread and can fail when services are
     * unavailable; every exception is caught, logged and turned into null, and
     * TapdaqInitializerRunnable then skips initialization.
     */
    @Nullable
    public String getAdvertisementId(Context context) {
        String id;

        try {
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            id = null;
            Log.e("TAPDAQ", "Something went wrong while getting advertisement id!", e);
        }
        return id;
    }

    /**
     * Each entry has the form "<type>:<queueId>", split on ":", with the type parsed by
     * CreativeType.toEnum. Only one AdQueue is created per type, so a repeated type reuses its
     * existing AdQueue and setQueueId is called again with the later id. For example, two entries
     * with different types give a map of two AdQueues.
     */
    private Map<CreativeType, AdQueue> transformQueueIdsToMapOfAdQueues(String[] sharedPrefQueueIds) {
        Map<CreativeType, AdQueue> queueIdMap = new HashMap<>();
        for (String s : sharedPrefQueueIds) {
            String[] creativeTypeQueueId = s.split(":");
            CreativeType creativeType = CreativeType.toEnum(creativeTypeQueueId[0]);
            String queueId = creativeTypeQueueId[1];
            if (! queueIdMap.containsKey(creativeType)) {
                queueIdMap.put(creativeType, new AdQueue(creativeType));
            }
            Log.i("TAPDAQ", "Stored queue id for " + creativeType + " : " + queueId);
            queueIdMap.get(creativeType).setQueueId(queueId);
        }

        return queueIdMap;
    }

    /**
     * Missing values fall back to 0 or false before going through the TapdaqConfig builder chain,
     * and the ";"-joined creative types are parsed by transformCreativeTypes.
     */
    TapdaqConfig loadConfigFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);

        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean("hasBeenInitialized", false);
        TapdaqConfig config = null;

        if (hasPreviouslyBeenInitializedCorrectly) {

            String supportedCreativeTypes = sharedPreferences.getString("supportedCreativeTypes", null);
            Integer maxNumberOfCachedAdverts = sharedPreferences.getInt("maxNumberCache", 0);
            Boolean isBlockingIDFAs = sharedPreferences.getBoolean("isBlockingIDFA", false);
            Integer frequencyCap = sharedPreferences.getInt("frequencyCap", 0);
            Integer frequencyCapDurationInDays = sharedPreferences.getInt("frequencyCapDurationInDays", 0);
            Boolean testAdvertsEnabled = sharedPreferences.getBoolean("testModeEnabled", false);

            // This will use the prefs to create a new TapdaqConfig object and return it
            config = new TapdaqConfig()
                    .withCreativeTypesSupport(transformCreativeTypes(supportedCreativeTypes))
                    .withMaxNumberOfCachedAdverts(maxNumberOfCachedAdverts)
                    .withIDFABlocking(isBlockingIDFAs)
                    .withFrequencyCapping(frequencyCap, frequencyCapDurationInDays)
                    .withTestAdvertsEnabled(testAdvertsEnabled);
        }

        return config;

    }

    /**
     * Strings missing from the file become null and numbers become 0, so an expiration of 0
     * becomes Date(0); the eleventh constructor argument is fixed to false here, whereas
     * TapdaqInitializerRunnable passes getIsFirstBootup.
     */
    TapdaqProperties getPropertiesLoadedFromSharedPreferences(Context context) {

        SharedPreferences sharedPreferences = getSharedPreferences(context);

        Boolean hasPreviouslyBeenInitializedCorrectly = sharedPreferences.getBoolean("hasBeenInitialized", false);
        TapdaqProperties properties;

        if (!hasPreviouslyBeenInitializedCorrectly) {
            properties = null;
        } else {
            String applicationId = sharedPreferences.getString("applicationId", null);
            String clientKey = sharedPreferences.getString("clientKey", null);
            String idfa = sharedPreferences.getString("idfa", null);
            String resolution = sharedPreferences.getString("resolution", null);
            String country = sharedPreferences.getString("country", null);
            String locale = sharedPreferences.getString("locale", null);
            String androidVersion = sharedPreferences.getString("androidVersion", null);
            Integer aspectRatioHeight = sharedPreferences.getInt("aspectRatioHeight", 0);
            Integer aspectRatioWidth = sharedPreferences.getInt("aspectRatioWidth", 0);
            Long frequencyCapExpiration = sharedPreferences.getLong("frequencyCapExpiration", 0);
            // Defaults to true when absent, unlike the other booleans read in this class.
            Boolean isSlim = sharedPreferences.getBoolean("isSlim", true);

            // This will use a pref to create new TapdaqProperties object and return it
            properties = new TapdaqProperties(applicationId, clientKey, idfa, resolution, country, locale,
                    androidVersion, new Date(frequencyCapExpiration),
                    aspectRatioHeight, aspectRatioWidth, false, isSlim);
        }


        return properties;

    }

    /**
     * Arrays.asList returns a fixed-size list backed by the split array, so adding or removing
     * entries throws; the empty fallback is a normal ArrayList.
     */
    public List<String> loadBlockedTargetingIdsFromSharedPreferences(Context context) {
        String blockedTargetingIds = getSharedPreferences(context).getString("blockedTargetingIds", null);
        List<String> list;
        if (blockedTargetingIds != null && ! blockedTargetingIds.isEmpty()) {
            String[] blockedTargetingIdArray = blockedTargetingIds.split(";");
            list = Arrays.asList(blockedTargetingIdArray);
        } else { // no targeting ids available
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Scans every key in the file. A key containing "ImpressionCounter" is split on ";" and its
     * second part becomes the creative id, matching the keys written by
     * updateImpressionCounterSharedPreferences. Each value is cast to Integer because putInt
     * stored it.
     */
    public ConcurrentHashMap<String, Integer> loadImpressionCounterMapFromSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        ConcurrentHashMap<String, Integer> impressionCounter = new ConcurrentHashMap<String, Integer>();
        Map<String, ?> all = sharedPreferences.getAll();
        for (String key: all.keySet()) {
            if (key.contains("ImpressionCounter")) {
                String creativeId = key.split(";")[1];
                Integer count = (Integer) all.get(key);
                impressionCounter.put(creativeId, count);
            }
        }
        return impressionCounter;
    }

    /**
     * All matching removals are batched in one editor and applied asynchronously, and other keys
     * are left alone.
     */
    public void clearImpressionCounterSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Map<String, ?> all = sharedPreferences.getAll();
        for (String key: all.keySet()) {
            if (key.contains("ImpressionCounter")) {
                editor.remove(key);
            }
        }

        editor.apply();

    }

    public void updateImpressionCounterSharedPreferences(String creativeId, int numberOfImpressions, Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("ImpressionCounter;" + creativeId, numberOfImpressions);
        editor.apply();
    }

    /**
     * When nothing is stored (0), it returns now plus the configured duration without saving it;
     * for a 7-day cap that is now + 604,800,000 ms. A stored value is returned unchanged, even if
     * it is already in the past.
     */
    Date getFrequencyExpiration(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        Long frequencyCapExpiration = sharedPreferences.getLong("frequencyCapExpiration", 0);
        Integer frequencyCapDurationInDays = sharedPreferences.getInt("frequencyCapDurationInDays", 0);

        Date date;
        if (frequencyCapExpiration == 0) {
            date = new Date();
            date.setTime(date.getTime() + getDaysInMilliseconds(frequencyCapDurationInDays));
        } else {
            date = new Date(frequencyCapExpiration);
        }

        return date;
    }

    /**
     * Reads the duration from the live Tapdaq config, so config and properties must already be
     * set; the new expiry goes into both the in-memory properties and the file so the two agree.
     */
    void updateFrequencyCapExpiration(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        int frequencyCapInDays = Tapdaq.tapdaq().config().getFrequencyCapDurationInDays();
        long newExpiration = new Date().getTime() + getDaysInMilliseconds(frequencyCapInDays);
        Tapdaq.tapdaq().properties().setFrequencyCapExpiration(new Date(newExpiration));

        editor.putLong("frequencyCapExpiration", newExpiration);
        editor.apply();
    }

    /**
     * Also sets hasBeenInitialized, which gates getPropertiesLoadedFromSharedPreferences; apply()
     * writes asynchronously.
     */
    void writePropertiesToSharedPreferences(TapdaqProperties tapdaqProperties, Context context) {
        SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);

        SharedPreferences.Editor editor = tapdaqSharedPreferences.edit();
        editor.putBoolean("hasBeenInitialized", true);
        editor.putString("applicationId", tapdaqProperties.getApplicationId());
        editor.putString("clientKey", tapdaqProperties.getClientKey());
        editor.putString("idfa", tapdaqProperties.getIdfa());
        editor.putString("resolution", tapdaqProperties.resolution());
        editor.putString("country", tapdaqProperties.country());
        editor.putString("locale", tapdaqProperties.locale());
        editor.putString("androidVersion", tapdaqProperties.androidVersion());
        editor.putInt("aspectRatioHeight", tapdaqProperties.getAspectRatioHeight());
        editor.putInt("aspectRatioWidth", tapdaqProperties.getAspectRatioWidth());
        editor.putLong("frequencyCapExpiration", tapdaqProperties.getFrequencyCapExpiration().getTime());
        editor.putBoolean("isSlim", tapdaqProperties.isSlim());
        editor.apply();
    }

    /**
     * Sets the same hasBeenInitialized flag as writePropertiesToSharedPreferences, and stores the
     * creative types as a ";"-joined string that transformCreativeTypes reads back.
     */
    void writeConfigToSharedPreferences(TapdaqConfig tapdaqConfig, Context context) {
        SharedPreferences tapdaqSharedPreferences = getSharedPreferences(context);

        SharedPreferences.Editor editor = tapdaqSharedPreferences.edit();
        editor.putBoolean("hasBeenInitialized", true);
        editor.putInt("frequencyCap", tapdaqConfig.getFrequencyCap());
        editor.putInt("frequencyCapDurationInDays", tapdaqConfig.getFrequencyCapDurationInDays());
        editor.putInt("maxNumberCache", tapdaqConfig.getMaxNumberOfCachedAdverts());
        editor.putBoolean("isBlockingIDFA", tapdaqConfig.isBlockingIDFAs());
        editor.putBoolean("testModeEnabled", tapdaqConfig.testAdvertsEnabled());
        editor.putString("supportedCreativeTypes", getStringForSharedPreferences(tapdaqConfig.getSupportedCreativeTypes()));
        editor.apply();
    }

    /**
     * Joins each value's toString with ";" and removes the trailing separator: [A, B] becomes
     * "A;B", and an empty list gives "".
     */
    private String getStringForSharedPreferences(List<?> enums) {
        StringBuilder stringBuilder = new StringBuilder();

        for(Object enumValue: enums) {
            stringBuilder.append(enumValue);
            stringBuilder.append(";");
        }

        if(stringBuilder.length() != 0) {
            stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(";"));
        }

        return stringBuilder.toString();
    }

    /**
     * Reverses getStringForSharedPreferences: it splits on ";" and maps each part through
     * CreativeType.toEnum, keeping the stored order.
     */
    private CreativeType[] transformCreativeTypes(String supportedCreativeTypes) {
        String[] creativeTypesAsStrings = supportedCreativeTypes.split(";");
        CreativeType[] creativeTypes = new CreativeType[creativeTypesAsStrings.length];

        for (int i = 0; i < creativeTypesAsStrings.length; i++) {
            creativeTypes[i] = CreativeType.toEnum(creativeTypesAsStrings[i]);
        }

        return creativeTypes;
    }

    SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("tapdaq", Context.MODE_PRIVATE);
    }

    /**
     * Uses commit(), so the clear is written synchronously before this returns, unlike the apply()
     * calls elsewhere.
     */
    void clearSharedPreferences(Context context) {
        getSharedPreferences(context).edit().clear().commit();
    }

    /**
     * For example, 1 day becomes 86,400,000 ms; TimeUnit.convert caps the result at Long.MAX_VALUE
     * instead of overflowing.
     */
    private long getDaysInMilliseconds(int numberOfDays) {
        return TimeUnit.MILLISECONDS.convert(numberOfDays, TimeUnit.DAYS);
    }

    /**
     * Uses Euclid's algorithm by recursion: (1920, 1080) → (1080, 840) → (840, 240) → (240, 120) →
     * (120, 0), which returns 120. A zero second argument returns the first argument unchanged.
     */
    int getGreatestCommonFactor(int numerator, int denominator) {
        return denominator != 0 ? getGreatestCommonFactor(denominator, numerator % denominator) : numerator;
    }

    /**
     * Returns true only on the first call on a device, because every call writes the isFirstBootup
     * key; later calls, even in the same session, return false.
     */
    boolean getIsFirstBootup(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        boolean isFirst = !sharedPreferences.contains("isFirstBootup");
        sharedPreferences.edit().putBoolean("isFirstBootup", false).apply();
        return isFirst;
    }

}
