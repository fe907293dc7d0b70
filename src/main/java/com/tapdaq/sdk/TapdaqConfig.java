package com.tapdaq.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapdaqConfig {
    // ads shown once today go behind those not shown yet
    private static final int DEFAULT_FREQUENCY_PREFERENCE = 1;

    private List<CreativeType> supportedCreativeTypes = new ArrayList<>();
    private int maxNumberOfCachedAdverts;
    private boolean isBlockingIDFAs;
    private int frequencyCap;
    private int frequencyCapDurationInDays;
    private boolean testAdvertsEnabled;

    public TapdaqConfig withCreativeTypesSupport(CreativeType... creativeTypes) {
        supportedCreativeTypes = new ArrayList<>(Arrays.asList(creativeTypes));
        return this;
    }

    public TapdaqConfig withMaxNumberOfCachedAdverts(int maxNumberOfCachedAdverts) {
        this.maxNumberOfCachedAdverts = maxNumberOfCachedAdverts;
        return this;
    }

    public TapdaqConfig withIDFABlocking(boolean isBlockingIDFAs) {
        this.isBlockingIDFAs = isBlockingIDFAs;
        return this;
    }

    public TapdaqConfig withFrequencyCapping(int frequencyCap, int frequencyCapDurationInDays) {
        this.frequencyCap = frequencyCap;
        this.frequencyCapDurationInDays = frequencyCapDurationInDays;
        return this;
    }

    public TapdaqConfig withTestAdvertsEnabled(boolean testAdvertsEnabled) {
        this.testAdvertsEnabled = testAdvertsEnabled;
        return this;
    }

    public List<CreativeType> getSupportedCreativeTypes() {
        return supportedCreativeTypes;
    }

    public int getMaxNumberOfCachedAdverts() {
        return maxNumberOfCachedAdverts;
    }

    public boolean isBlockingIDFAs() {
        return isBlockingIDFAs;
    }

    public int getFrequencyCap() {
        return frequencyCap;
    }

    public int getFrequencyCapDurationInDays() {
        return frequencyCapDurationInDays;
    }

    public boolean testAdvertsEnabled() {
        return testAdvertsEnabled;
    }

    public int getDefaultFrequencyPreference() {
        return DEFAULT_FREQUENCY_PREFERENCE;
    }
}
