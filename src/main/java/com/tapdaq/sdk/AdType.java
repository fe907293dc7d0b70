/*
 * The two ad formats: interstitial and native.
 */
package com.tapdaq.sdk;

public enum AdType {
    INTERSTITIAL,NATIVE
}
