package com.tapdaq.sdk;

import java.util.Date;

public class TapdaqProperties {
    private final String applicationId;
    private final String clientKey;
    private final String idfa;
    private final String resolution;
    private final String country;
    private final String locale;
    private final String androidVersion;
    private Date frequencyCapExpiration;
    private final Integer aspectRatioHeight;
    private final Integer aspectRatioWidth;
    private final boolean isFirstBootup;
    private final boolean isSlim;

    public TapdaqProperties(String applicationId, String clientKey, String idfa, String resolution, String country,
                            String locale, String androidVersion, Date frequencyCapExpiration,
                            Integer aspectRatioHeight, Integer aspectRatioWidth, boolean isFirstBootup, boolean isSlim) {
        this.applicationId = applicationId;
        this.clientKey = clientKey;
        this.idfa = idfa;
        this.resolution = resolution;
        this.country = country;
        this.locale = locale;
        this.androidVersion = androidVersion;
        this.frequencyCapExpiration = frequencyCapExpiration;
        this.aspectRatioHeight = aspectRatioHeight;
        this.aspectRatioWidth = aspectRatioWidth;
        this.isFirstBootup = isFirstBootup;
        this.isSlim = isSlim;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public String getIdfa() {
        return idfa;
    }

    public String resolution() {
        return resolution;
    }

    public String country() {
        return country;
    }

    public String locale() {
        return locale;
    }

    public String androidVersion() {
        return androidVersion;
    }

    public Date getFrequencyCapExpiration() {
        return frequencyCapExpiration;
    }

    public void setFrequencyCapExpiration(Date frequencyCapExpiration) {
        this.frequencyCapExpiration = frequencyCapExpiration;
    }

    public Integer getAspectRatioHeight() {
        return aspectRatioHeight;
    }

    public Integer getAspectRatioWidth() {
        return aspectRatioWidth;
    }

    public boolean getIsFirstBootup() {
        return isFirstBootup;
    }

    public boolean isSlim() {
        return isSlim;
    }
}
