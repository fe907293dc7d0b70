/*
 * Keeps a queue of click and impression records that have not reached the server yet and mirrors
 * it into SharedPreferences. The queue is loaded from the two preference strings the first time
 * any method touches it. Every add or remove then rewrites both strings from the full queue.
 * Records are packed with fields joined by ';' and records joined by ':'.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TapdaqStatData {

    /**
     * Maps each kind to its concrete class so that dataToString can pick records by exact class.
     */
    private enum AnalyticsType {
        CLICK(ClickData.class),
        IMPRESSION(ImpressionData.class);

        private Class analyticsClass;

        AnalyticsType(Class analyticsClass) {
            this.analyticsClass = analyticsClass;
        }

        Class getAnalyticsClass() {
            return analyticsClass;
        }
    }

    private ConcurrentLinkedQueue<AnalyticsData> unsentStats;
    private TapdaqHelper helper = new TapdaqHelper();

    /**
     * Loading happens once per instance; later calls return the in-memory queue even if the
     * preferences change elsewhere.
     */
    ConcurrentLinkedQueue<AnalyticsData> getUnsentStats(Context context) {
        if (unsentStats == null) {
            unsentStats = new ConcurrentLinkedQueue<>();
            SharedPreferences sharedPreferences = helper.getSharedPreferences(context);
            addData(sharedPreferences.getString(TapdaqSharedPreferencesKeys.UNSENT_IMPRESSION_DATA, null), AnalyticsType.IMPRESSION);
            addData(sharedPreferences.getString(TapdaqSharedPreferencesKeys.UNSENT_CLICK_DATA, null), AnalyticsType.CLICK);
        }
        return unsentStats;
    }

    void addUnsentStat(AnalyticsData analyticsData, Context context) {
        // Called for its side effect of loading saved records first, so the rewrite below does not
        // erase them.
        getUnsentStats(context);
        unsentStats.add(analyticsData);
        updateSharedPreferences(context);
    }

    void removeUnsentStats(List<AnalyticsData> analyticsData, Context context) {
        getUnsentStats(context);
        unsentStats.removeAll(analyticsData);
        updateSharedPreferences(context);
    }

    /**
     * Parses strings produced by dataToString, and a null or empty string adds nothing. Each
     * record needs three fields, and the third must equal a CreativeType constant name, or valueOf
     * throws IllegalArgumentException.
     */
    private void addData(String unsentDataString, AnalyticsType analyticsType) {
        if (unsentDataString != null && !unsentDataString.isEmpty()) {
            String[] dataStrings = unsentDataString.split(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER);
            for (String s : dataStrings) {
                String[] dataArray = s.split(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_DELIMITER);
                if (analyticsType == AnalyticsType.IMPRESSION) {
                    unsentStats.add(new ImpressionData(
                            dataArray[0],
                            dataArray[1],
                            CreativeType.valueOf(dataArray[2])));
                } else if (analyticsType == AnalyticsType.CLICK) {
                    unsentStats.add(new ClickData(
                            dataArray[0],
                            dataArray[1],
                            CreativeType.valueOf(dataArray[2])));
                } else {
                    Log.e("TAPDAQ", "Something weird is going on... I don't recognize the analytics type.");
                }
            }
        }
    }

    /**
     * Writes only records whose class is exactly the wanted one, so subclasses are skipped. Each
     * record gets a trailing ':' that is removed at the end, and with no matching records the
     * result is an empty string.
     */
    private String dataToString(AnalyticsType analyticsType) {
        StringBuilder dataString = new StringBuilder();
        for (AnalyticsData unsentStat : unsentStats) {
            if (analyticsType.getAnalyticsClass() == unsentStat.getClass()) {
                dataString.append(unsentStat.getTargetingId());
                dataString.append(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_DELIMITER);
                dataString.append(unsentStat.getCreativeId());
                dataString.append(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_DELIMITER);
                dataString.append(unsentStat.getCreativeType());
                dataString.append(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER);
            }
        }
        if (dataString.length() != 0) {
            dataString.deleteCharAt(dataString.lastIndexOf(TapdaqSharedPreferencesKeys.UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER));
        }
        return dataString.toString();
    }

    private void updateSharedPreferences(Context context) {
        SharedPreferences sharedPreferences = helper.getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TapdaqSharedPreferencesKeys.UNSENT_CLICK_DATA, dataToString(AnalyticsType.CLICK));
        editor.putString(TapdaqSharedPreferencesKeys.UNSENT_IMPRESSION_DATA, dataToString(AnalyticsType.IMPRESSION));
        // apply writes to disk asynchronously, so until the write completes the in-memory queue is
        // the source of truth.
        editor.apply();
    }
}
