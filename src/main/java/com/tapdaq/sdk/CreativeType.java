package com.tapdaq.sdk;

public enum CreativeType {
    FULLSCREEN_TALL_SMALL,
    FULLSCREEN_TALL_MEDIUM,
    FULLSCREEN_TALL_LARGE,
    FULLSCREEN_WIDE_SMALL,
    FULLSCREEN_WIDE_MEDIUM,
    FULLSCREEN_WIDE_LARGE,

    INTERSTITIAL_PORTRAIT,
    INTERSTITIAL_LANDSCAPE,

    NEWSFEED_TALL_SMALL,
    NEWSFEED_TALL_MEDIUM,
    NEWSFEED_TALL_LARGE,
    NEWSFEED_WIDE_SMALL,
    NEWSFEED_WIDE_MEDIUM,
    NEWSFEED_WIDE_LARGE,

    SQUARE_SMALL,
    SQUARE_MEDIUM,
    SQUARE_LARGE,

    STRIP_WIDE_SMALL,
    STRIP_WIDE_MEDIUM,
    STRIP_WIDE_LARGE,
    STRIP_TALL_SMALL,
    STRIP_TALL_MEDIUM,
    STRIP_TALL_LARGE;

    /**
     *  Reads a creative type as the server (with a _SLIM or _FAT suffix on interstitials)
     *  or the shared preferences (plain name) write it.
     */
    public static CreativeType toEnum(String value) {
        // Server names carry a _SLIM or _FAT suffix. Both map to one constant, so a queue read
        // back either way lands on the same type. A null value fails here with
        // NullPointerException.
        if (value.equals(QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM)
                || value.equals(QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT))
            return INTERSTITIAL_PORTRAIT;

        if (value.equals(QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_SLIM)
                || value.equals(QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT))
            return INTERSTITIAL_LANDSCAPE;

        // Any other name must match a constant exactly, or valueOf throws
        // IllegalArgumentException. The plain interstitial names also pass through here.
        return valueOf(value);
    }

    /**
     *  @return the name the server knows this creative type by, interstitials after the device's shape
     */
    public String toStringForJSON() {
        // The shape is read on every call, so the name follows the current properties. toEnum
        // takes either suffix back.
        switch (this) {
            case INTERSTITIAL_PORTRAIT:
                return Tapdaq.tapdaq().properties().isSlim()
                        ? QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_SLIM
                        : QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_PORTRAIT_FAT;
            case INTERSTITIAL_LANDSCAPE:
                return Tapdaq.tapdaq().properties().isSlim()
                        ? QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_SLIM
                        : QueueIdJSON.CREATIVE_TYPE_INTERSTITIAL_LANDSCAPE_FAT;
            default:
                return name();
        }
    }
}
