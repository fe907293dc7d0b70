/*
 * Runs one pass of analytics delivery: it queues the new record, tries to send every pending
 * record, and drops only those the service reports as sent. Failed records stay queued and
 * persisted for the next run.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

class TapdaqStatisticSenderRunnable implements Runnable {

    private final Context context;
    private final AnalyticsData newStats;
    private final TapdaqAnalyticsService service = new TapdaqAnalyticsServiceImpl();

    TapdaqStatisticSenderRunnable(AnalyticsData newStats, Context context) {
        this.newStats = newStats;
        this.context = context;
    }

    @Override
    public void run() {
        boolean successSending;
        List<AnalyticsData> successfullySentStats = new ArrayList<>();
        TapdaqStatData tapdaqStatData = Tapdaq.tapdaq().getTapdaqStatData();
        // Persisting the new record before any network call means it survives a send failure or a
        // stop of the process during sending.
        tapdaqStatData.addUnsentStat(newStats, context);

        ConcurrentLinkedQueue<AnalyticsData> allUnsentStats = tapdaqStatData.getUnsentStats(context);

        // Iteration over a ConcurrentLinkedQueue is weakly consistent, so records added by other
        // threads during the loop may or may not be attempted.
        for (AnalyticsData unsentStat : allUnsentStats) {
            if (unsentStat instanceof ClickData) {
                successSending = service.click((ClickData)unsentStat);
            } else if (unsentStat instanceof ImpressionData) {
                successSending = service.sendImpression((ImpressionData)unsentStat);
            } else {
                Log.w("TAPDAQ", "Something really weird is going on with analytics...");
                successSending = false;
            }
            if (successSending) {
                Log.i("TAPDAQ", String.format("Successfully sent %s for creativeId=%s",
                        unsentStat.getClass().getCanonicalName(), unsentStat.getCreativeId()));
                successfullySentStats.add(unsentStat);
            } else {
                Log.i("TAPDAQ", String.format("Failed to send %s for creativeId=%s. Will retry later.",
                        unsentStat.getClass().getCanonicalName(), unsentStat.getCreativeId()));
            }
        }

        // Successes are removed in one batch after the loop, which rewrites the preferences once.
        // With no successes the list is empty and the queue is unchanged.
        tapdaqStatData.removeUnsentStats(successfullySentStats, context);
    }
}
