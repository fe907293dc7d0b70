package com.tapdaq.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Tapdaq {

    private static Tapdaq tapdaq;

    private final TapdaqHelper helper = new TapdaqHelper();
    private final Map<CreativeType, AdQueue> queues = new ConcurrentHashMap<>();
    private final TapdaqStatData tapdaqStatData = new TapdaqStatData();

    private Context context;
    private String applicationId;
    private String clientKey;
    private TapdaqProperties properties;
    private TapdaqConfig config;
    private TapdaqCallbacks callbacks = new TapdaqCallbacks();
    private List<String> blockedTargetingIds = new ArrayList<>();
    private Map<String, Integer> impressionCounter = new ConcurrentHashMap<>();
    private boolean hasBeenInitialized;

    public static synchronized Tapdaq tapdaq() {
        if (tapdaq == null)
            tapdaq = new Tapdaq();

        return tapdaq;
    }

    /**
     *  Restores what an earlier run saved, then boots the SDK up and fetches its queues in the background.
     *
     * @param config null to use the one saved by an earlier run
     * @param callbacks null for none
     */
    public void initialize(Context context, String applicationId, String clientKey,
                           @Nullable TapdaqConfig config, @Nullable TapdaqCallbacks callbacks) {
        if (!helper.isReadyToInitialize(applicationId, clientKey, context))
            return;

        this.context = context.getApplicationContext();
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        if (callbacks != null)
            this.callbacks = callbacks;

        this.config = config != null ? config : helper.loadConfigFromSharedPreferences(context);

        if (helper.hasPreviouslyBeenInitialized(context)) {
            properties = helper.getPropertiesLoadedFromSharedPreferences(context);

            Map<CreativeType, AdQueue> storedQueues = helper.loadQueueIdsFromSharedPreferences(context);
            if (storedQueues != null) {
                queues.putAll(storedQueues);
                for (final AdQueue queue : storedQueues.values()) {
                    helper.threadStarter(new Runnable() {
                        @Override
                        public void run() {
                            queue.update();
                        }
                    }, Thread.NORM_PRIORITY);
                }
            }

            blockedTargetingIds = helper.loadBlockedTargetingIdsFromSharedPreferences(context);
        }

        impressionCounter = helper.loadImpressionCounterMapFromSharedPreferences(context);

        helper.threadStarter(new TapdaqInitializerRunnable(new TapdaqAnalyticsServiceImpl(), helper,
                applicationId, clientKey, this.context), Thread.NORM_PRIORITY);
    }

    void initiateQueues(Context context) {
        QueueService queueService = new QueueServiceImpl();
        queueService.updateQueueIdsAndCorrespondingQueues(context);

        if (config.isBlockingIDFAs())
            queueService.updateBlockedTargetingIds(context);
    }

    public void displayInterstitial(Context context) {
        Ad ad = null;
        if (helper.isReadyToDisplayInterstitial(applicationId, clientKey, hasBeenInitialized)) {
            AdQueue queue = queues.get(helper.currentOrientationIsLandscape(context)
                    ? CreativeType.INTERSTITIAL_LANDSCAPE
                    : CreativeType.INTERSTITIAL_PORTRAIT);
            ad = queue == null ? null : queue.fetchAdForDisplay();
        }

        if (ad == null) {
            Log.i("TAPDAQ", "No interstitial is ready to be displayed.");
            callbacks.didFailToDisplayInterstitial();
            return;
        }

        callbacks.willDisplayInterstitial();
        helper.displayDialogOnUIThread(context, (InterstitialAd) ad);
    }

    @Nullable
    public NativeAd getNativeAdvert(CreativeType creativeType) {
        AdQueue queue = queues.get(creativeType);
        Ad ad = queue == null ? null : queue.fetchAdForDisplay();
        if (!(ad instanceof NativeAd))
            return null;

        NativeAd nativeAd = (NativeAd) ad;
        nativeAd.setCreativeType(creativeType);
        return nativeAd;
    }

    void sendStats(AnalyticsData data, Context context) {
        if (data instanceof ImpressionData) {
            int numberOfImpressions = getNumberOfImpressions(data.getCreativeId()) + 1;
            impressionCounter.put(data.getCreativeId(), numberOfImpressions);
            helper.updateImpressionCounterSharedPreferences(data.getCreativeId(), numberOfImpressions, context);
        }

        helper.threadStarter(new TapdaqStatisticSenderRunnable(data, context), Thread.NORM_PRIORITY);
    }

    int getNumberOfImpressionsToday(Creative creative) {
        if (properties.getFrequencyCapExpiration().before(new Date())) {
            Log.i("TAPDAQ", "Frequency cap expired, impressions are counted anew.");
            impressionCounter.clear();
            helper.clearImpressionCounterSharedPreferences(context);
            helper.updateFrequencyCapExpiration(context);
        }

        return getNumberOfImpressions(creative.getCreativeId());
    }

    private int getNumberOfImpressions(String creativeId) {
        Integer numberOfImpressions = impressionCounter.get(creativeId);
        return numberOfImpressions == null ? 0 : numberOfImpressions;
    }

    boolean isBlocked(Ad ad) {
        return blockedTargetingIds.contains(ad.getTargetingId())
                || (ad.isBlockingIfAlreadyInstalled && isInstalled(ad.storeId));
    }

    private boolean isInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    void updateExcludedTargetingIds(List<String> blockedTargetingIds) {
        this.blockedTargetingIds = blockedTargetingIds;
    }

    void updateProperties(TapdaqProperties properties) {
        this.properties = properties;
    }

    void writePropertiesToSharedPreferences() {
        helper.writePropertiesToSharedPreferences(properties, context);
    }

    void writeConfigToSharedPreferences() {
        helper.writeConfigToSharedPreferences(config, context);
    }

    void setHasBeenInitialized() {
        hasBeenInitialized = true;
    }

    TapdaqCallbacks callbacks() {
        return callbacks;
    }

    TapdaqConfig config() {
        return config;
    }

    TapdaqProperties properties() {
        return properties;
    }

    Map<CreativeType, AdQueue> getQueues() {
        return queues;
    }

    TapdaqStatData getTapdaqStatData() {
        return tapdaqStatData;
    }
}
