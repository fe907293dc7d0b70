/*
 * Click event that adds a random clickId, drawn once at construction.
 */
package com.tapdaq.sdk;

import java.math.BigInteger;
import java.util.Random;

public class ClickData extends AnalyticsData {

    private Integer clickId;

    public ClickData(String targetingId, String creativeId, CreativeType creativeType) {
        super(targetingId, creativeId, creativeType);
        clickId = generateLargeRandomNumber();
    }

    public Integer getClickId() {
        return clickId;
    }

    /**
     * Keeps the low 32 bits of a random 256-bit value, so ids may be negative.
     */
    private Integer generateLargeRandomNumber() {
        return new BigInteger(256, new Random()).intValue();
    }
}
