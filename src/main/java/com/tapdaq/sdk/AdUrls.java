package com.tapdaq.sdk;

enum AdUrls {

    BASE("https://ads-service.example/v2/ads"),
    TEST_BASE("https://ads-service.example/v2/ads"),
    URL_FETCH_QUEUE_IDS("/queueIds"),
    URL_FETCH_ADS("/queue"),
    URL_FETCH_BLOCKED_TARGETING_IDS("/blockedTargetingIds"),

    PARAM_CREATIVE_TYPES("creativeTypes"),
    PARAM_RESOLUTION("resolution"),
    PARAM_COUNTRY("country"),
    PARAM_OS_VERSION("osVersion"),
    PARAM_OS("os"),
    PARAM_QUEUE_ID("queueId"),
    PARAM_IDFA("idfa"),

    VALUE_OS("android");

    private final String value;

    AdUrls(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
