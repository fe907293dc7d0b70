/*
 * JSON key names for reading queued adverts: their ids, store id, image and custom URLs,
 * install-blocking flag, and a metadata object whose keys match the NativeAd constructor's
 * descriptive fields.
 */
package com.tapdaq.sdk;

class QueueJSON {
    /**
     * The JSON key differs from the constant name, so parsing must use the string value.
     */
    static final String IS_BLOCKING_IF_ALREADY_INSTALLED = "isBlockingInstalledApp";

    static final String TARGETING_ID = "targetingId";
    static final String STORE_ID = "storeId";
    static final String CREATIVE_ID = "creativeId";
    static final String IMAGE_URL = "imageUrl";
    static final String CUSTOM_URL = "customUrl";
    /**
     * Read under the key "appId", not "applicationId".
     */
    static final String APPLICATION_ID = "appId";
    static final String SUBSCRIPTION_ID = "subscriptionId";

    /**
     * Key of the array that holds the individual adverts.
     */
    static final String ADS = "adverts";

    static final String META_AGE_RATING = "ageRating";
    static final String META_APPLICATION_NAME = "appName";
    static final String META_APPLICATION_SIZE = "appSize";
    static final String META_APPLICATION_VERSION = "appVersion";
    static final String META_AVERAGE_REVIEW_SCORE = "averageReview";
    static final String META_CATEGORY = "category";
    static final String META_CURRENCY = "currency";
    static final String META_DESCRIPTION = "description";
    static final String META_ICON_URL = "iconUrl";
    static final String META_NUMBER_OF_REVIEWS = "totalReviews";
    static final String META_PRICE = "price";

    /**
     * Key of the object that holds the META_ prefixed fields.
     */
    static final String METADATA = "metadata";
}
