package com.tapdaq.sdk;

public abstract class Ad {
    final String applicationId;
    final String subscriptionId;
    final String targetingId;
    final String storeId;
    final String customUrl;
    final boolean isBlockingIfAlreadyInstalled;

    private Creative creative;

    public Ad(String applicationId, String subscriptionId, String targetingId, String storeId,
              String customUrl, boolean isBlockingIfAlreadyInstalled) {
        this.applicationId = applicationId;
        this.subscriptionId = subscriptionId;
        this.targetingId = targetingId;
        this.storeId = storeId;
        this.customUrl = customUrl;
        this.isBlockingIfAlreadyInstalled = isBlockingIfAlreadyInstalled;
    }

    public String getTargetingId() {
        return targetingId;
    }

    public Creative getCreative() {
        return creative;
    }

    public void setCreative(Creative creative) {
        this.creative = creative;
    }

    public String getClickUrl() {
        return customUrl != null ? customUrl : StoreUrl.BASE + storeId;
    }
}
