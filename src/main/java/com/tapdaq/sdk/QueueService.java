/*
 * Contract for refreshing queue ids and blocked targeting ids, then fetching the ads queued under
 * an id.
 */
package com.tapdaq.sdk;

import android.content.Context;

import java.util.List;

public interface QueueService {
    void updateQueueIdsAndCorrespondingQueues(final Context context);
    void updateBlockedTargetingIds(Context context);

    List<Ad> fetchAds(String queueId);
}
