package com.tapdaq.sdk;

interface TapdaqAnalyticsService {
    boolean bootUp();
    boolean sendImpression(ImpressionData data);
    boolean click(ClickData data);
}
