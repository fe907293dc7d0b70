/*
 * A single constant whose toString gives the market details URI prefix.
 */
package com.tapdaq.sdk;

public enum StoreUrl {

    BASE("market://details?id=");

    private final String value;

    StoreUrl(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
