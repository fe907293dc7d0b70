/*
 * Builds the device's properties once an advertising id is available and saves them along with the
 * config. It then calls bootUp every 10 seconds until it succeeds, marks Tapdaq initialized and
 * starts its queues. If no advertising id can be read, run() does nothing. Screen-derived values
 * come from the context's display metrics, and both aspect-ratio terms share one cached greatest
 * common factor.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

class TapdaqInitializerRunnable implements Runnable {

    private final TapdaqAnalyticsService service;
    private final TapdaqHelper tapdaqHelper;
    private final String applicationId;
    private final String clientKey;
    private final Context context;

    /**
     * Set lazily by setGreatestCommonFactor and then reused by both aspect-ratio getters.
     */
    private Integer greatestCommonFactor;

    TapdaqInitializerRunnable(TapdaqAnalyticsService service, TapdaqHelper tapdaqHelper, String applicationId,
                              String clientKey, Context context) {
        this.service = service;
        this.tapdaqHelper = tapdaqHelper;
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.context = context;
    }

    @Override
    public void run() {

        String idfa = tapdaqHelper.getAdvertisementId(context);

        if (idfa != null) {

            boolean initializationSuccessful;

            // Properties are replaced before anything is persisted and before bootUp is first
            // tried.
            updateProperties(applicationId, clientKey, idfa, context);
            Tapdaq.tapdaq().writePropertiesToSharedPreferences();
            Tapdaq.tapdaq().writeConfigToSharedPreferences();

            initializationSuccessful = service.bootUp();
            // This loop blocks the running thread until bootUp returns true; an interrupt during
            // the sleep is logged and the retries continue.
            while (! initializationSuccessful) {
                Log.i("TAPDAQ", "Retrying initialization of tapdaq (will repeat every 10 seconds)");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    Log.e("TAPDAQ", "Initialization thread was interrupted!)");
                    e.printStackTrace();
                }
                initializationSuccessful = service.bootUp();
            }

            // Initialization is flagged only after a successful bootUp, and queues are started
            // only after that.
            Tapdaq.tapdaq().setHasBeenInitialized();

            Tapdaq.tapdaq().initiateQueues(context);
        }
    }

    private void updateProperties(String applicationId, String clientKey, String idfa, Context context) {

        Tapdaq.tapdaq().updateProperties(

                new TapdaqProperties(applicationId, clientKey, idfa, getResolution(context), getCountry(context),
                        getLocale(context), getAndroidVersion(), tapdaqHelper.getFrequencyExpiration(context),
                        getAspectRatioHeight(context), getAspectRatioWidth(context), tapdaqHelper.getIsFirstBootup(context), getIsSlim())
        );

    }

    /**
     * Picks the first bucket whose TapdaqScreenProperties height threshold is at least
     * heightPixels, and uses the XXHDPI ratio for anything taller.
     */
    private String getResolution(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int heightPixels = metrics.heightPixels;

        String returnString;
        if (heightPixels <= TapdaqScreenProperties.MDPI_HEIGHT_VALUE) {
            returnString = TapdaqScreenProperties.MDPI_RATIO;
        } else if (heightPixels <= TapdaqScreenProperties.HDPI_HEIGHT_VALUE) {
            returnString = TapdaqScreenProperties.HDPI_RATIO;
        } else if (heightPixels <= TapdaqScreenProperties.XHDPI_HEIGHT_VALUE) {
            returnString = TapdaqScreenProperties.XHDPI_RATIO;
        } else {
            returnString = TapdaqScreenProperties.XXHDPI_RATIO;
        }

        return returnString;
    }

    private String getAndroidVersion() {
        return "1.0";
    }

    private String getCountry(Context context) {

        return context.getResources().getConfiguration().locale.getCountry();
    }

    private String getLocale(Context context) {

        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * With heightPixels 1920 and widthPixels 1080, the shared factor is 120, which gives a height
     * term of 16 and a width term of 9.
     */
    private Integer getAspectRatioHeight(Context context) {
        setGreatestCommonFactor(context);

        int height = context.getResources().getDisplayMetrics().heightPixels;
        return height / greatestCommonFactor;
    }

    private Integer getAspectRatioWidth(Context context) {
        setGreatestCommonFactor(context);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        return width / greatestCommonFactor;
    }

    /**
     * Doubles avoid integer division: 1920 by 1080 gives about 1.78, which is then compared
     * against FAT_VS_SLIM_RATIO_THRESHOLD.
     */
    public boolean getIsSlim() {
        double width = context.getResources().getDisplayMetrics().widthPixels;
        double height = context.getResources().getDisplayMetrics().heightPixels;

        return height / width > TapdaqScreenProperties.FAT_VS_SLIM_RATIO_THRESHOLD;
    }

    private void setGreatestCommonFactor(Context context) {
        if (greatestCommonFactor == null) {
            int height = context.getResources().getDisplayMetrics().heightPixels;
            int width = context.getResources().getDisplayMetrics().widthPixels;
            greatestCommonFactor = tapdaqHelper.getGreatestCommonFactor(height, width);
        }
    }

}
