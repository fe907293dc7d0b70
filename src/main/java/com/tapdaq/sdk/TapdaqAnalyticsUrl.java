/*
 * Holds the analytics base URLs and endpoint paths. The integration service joins a base chosen by
 * test mode with one path.
 */
package com.tapdaq.sdk;

enum TapdaqAnalyticsUrl {

    BASE_URL("https://ads-service.example/v2/analytics"),
    BASE_URL_TEST("https://ads-service.example/v2/analytics"),
    BOOTUP("/bootup"),
    CLICK("/click"),
    IMPRESSION("/impression");

    private final String url;

    TapdaqAnalyticsUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
