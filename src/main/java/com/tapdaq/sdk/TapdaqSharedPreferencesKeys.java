/*
 * Holds the SharedPreferences file name, the keys stored in it, and the delimiters used to pack
 * lists into single preference strings.
 */
package com.tapdaq.sdk;

final class TapdaqSharedPreferencesKeys {

    /**
     * Changing this name or any key value below makes data already saved under the old string
     * unreachable.
     */
    public static final String NAME = "tapdaq";

    public static final String QUEUE_IDS = "queueIds";
    public static final String IDFA = "idfa";
    public static final String BLOCKED_TARGETING_IDS = "blockedTargetingIds";
    public static final String FREQUENCY_CAP = "frequencyCap";
    public static final String FREQUENCY_CAP_DURATION_IN_DAYS = "frequencyCapDurationInDays";
    public static final String FREQUENCY_CAP_EXPIRATION = "frequencyCapExpiration";
    public static final String IMPRESSION_COUNTER = "ImpressionCounter";
    public static final String MAX_NUMBER_OF_CACHED_ADVERTS = "maxNumberCache";
    public static final String IS_BLOCKING_IDFAS = "isBlockingIDFA";
    public static final String ASPECT_RATIO_WIDTH = "aspectRatioWidth";
    public static final String ASPECT_RATIO_HEIGHT = "aspectRatioHeight";
    public static final String IS_FIRST_BOOTUP = "isFirstBootup";
    public static final String APPLICATION_ID = "applicationId";
    public static final String CONSUMER_ID = "consumerId";
    public static final String HAS_BEEN_INITIALIZED = "hasBeenInitialized";
    public static final String SUPPORTED_CREATIVE_TYPES = "supportedCreativeTypes";
    public static final String RESOLUTION = "resolution";
    public static final String COUNTRY = "country";
    public static final String LOCALE = "locale";
    public static final String ANDROID_VERSION = "androidVersion";
    public static final String IS_SLIM = "isSlim";
    public static final String TEST_MODE_ENABLED = "testModeEnabled";
    public static final String CLIENT_KEY = "clientKey";
    /**
     * Despite the key string, TapdaqStatData stores and reads impression records under this key,
     * while clicks use the key below.
     */
    public static final String UNSENT_IMPRESSION_DATA = "unsentAnalyticsData";
    public static final String UNSENT_CLICK_DATA = "unsentClickData";

    /**
     * Several delimiters share the same characters. TapdaqStatData splits first on ':' into
     * records and then on ';' into fields, so a stored field containing either character would be
     * split wrongly.
     */
    public final static String QUEUE_IDS_DELIMITER = ";";
    public final static String BLOCKED_TARGETING_ID_DELIMITER = ";";
    public final static String SUPPORTED_ENUM_DELIMITER = ";";
    public final static String UNSENT_ANALYTICS_DATA_DELIMITER = ";";
    /**
     * Separates whole records, so two impressions are stored as "t1;c1;X:t2;c2;Y".
     */
    public final static String UNSENT_ANALYTICS_DATA_TOTAL_DELIMITER = ":";
    public final static String QUEUE_ID_CREATIVE_TYPE_QUEUE_ID_DELIMITER = ":";
    public final static String IMPRESSION_COUNTER_DELIMITER = ";";

}
