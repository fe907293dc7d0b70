/*
 * Maps each creative type to the two integer terms of its aspect ratio, width and height, which
 * are meant to be read together as width:height. Both methods switch over the same groups of
 * types, so a type added to one switch must be added to the other. Interstitial types read the
 * SDK-wide isSlim property on every call rather than caching it, so their ratio follows that
 * property at the moment of the call. Any type not listed yields 0 from both methods.
 */
package com.tapdaq.sdk;

public class CreativeAspectRatioService {
    /**
     * Returns the width term only; pair it with getAspectRatioHeight for the same type, e.g.
     * FULLSCREEN_TALL_MEDIUM gives 2 here and 3 there, a 2:3 ratio.
     */
    static int getAspectRatioWidth(CreativeType creativeType) {
        int aspectRatioWidth;
        // Switching on a null enum throws NullPointerException, so creativeType must be non-null.
        switch (creativeType) {
            case FULLSCREEN_TALL_SMALL:
                aspectRatioWidth = 2;
                break;
            case FULLSCREEN_TALL_MEDIUM:
                aspectRatioWidth = 2;
                break;
            case FULLSCREEN_TALL_LARGE:
                aspectRatioWidth = 2;
                break;
            // Wide fullscreen types flip the tall ones: 3 here and 2 for height, a 3:2 ratio.
            case FULLSCREEN_WIDE_SMALL:
                aspectRatioWidth = 3;
                break;
            case FULLSCREEN_WIDE_MEDIUM:
                aspectRatioWidth = 3;
                break;
            case FULLSCREEN_WIDE_LARGE:
                aspectRatioWidth = 3;
                break;

            // With the height method this gives 2:3 when the slim property is set and 3:4
            // otherwise.
            case INTERSTITIAL_PORTRAIT:
                if (Tapdaq.tapdaq().properties().isSlim()) {
                    aspectRatioWidth = 2;
                } else {
                    aspectRatioWidth = 3;
                }
                break;
            case INTERSTITIAL_LANDSCAPE:
                if (Tapdaq.tapdaq().properties().isSlim()) {
                    aspectRatioWidth = 2;
                } else {
                    aspectRatioWidth = 3;
                }
                break;

            // Tall newsfeed types are 1:2 and wide ones 2:1.
            case NEWSFEED_TALL_SMALL:
                aspectRatioWidth = 1;
                break;
            case NEWSFEED_TALL_MEDIUM:
                aspectRatioWidth = 1;
                break;
            case NEWSFEED_TALL_LARGE:
                aspectRatioWidth = 1;
                break;
            case NEWSFEED_WIDE_SMALL:
                aspectRatioWidth = 2;
                break;
            case NEWSFEED_WIDE_MEDIUM:
                aspectRatioWidth = 2;
                break;
            case NEWSFEED_WIDE_LARGE:
                aspectRatioWidth = 2;
                break;

            // Every square size is 1:1, so the size suffix does not change the ratio.
            case SQUARE_SMALL:
                aspectRatioWidth = 1;
                break;
            case SQUARE_MEDIUM:
                aspectRatioWidth = 1;
                break;
            case SQUARE_LARGE:
                aspectRatioWidth = 1;
                break;

            // Wide strips are 5:1 and tall strips 1:5.
            case STRIP_WIDE_SMALL:
                aspectRatioWidth = 5;
                break;
            case STRIP_WIDE_MEDIUM:
                aspectRatioWidth = 5;
                break;
            case STRIP_WIDE_LARGE:
                aspectRatioWidth = 5;
                break;
            case STRIP_TALL_SMALL:
                aspectRatioWidth = 1;
                break;
            case STRIP_TALL_MEDIUM:
                aspectRatioWidth = 1;
                break;
            case STRIP_TALL_LARGE:
                aspectRatioWidth = 1;
                break;

            // A 0 term marks an unlisted type; dividing one term by the other then gives NaN in
            // floating point or throws ArithmeticException in int arithmetic, so callers need to
            // check for it.
            default:
                aspectRatioWidth = 0;
                break;
        }

        return aspectRatioWidth;
    }

    /**
     * Returns the height term, mirroring getAspectRatioWidth case for case so that each type's
     * pair stays consistent.
     */
    static int getAspectRatioHeight(CreativeType creativeType) {
        int aspectRatioHeight;

        switch (creativeType) {
            case FULLSCREEN_TALL_SMALL:
                aspectRatioHeight = 3;
                break;
            case FULLSCREEN_TALL_MEDIUM:
                aspectRatioHeight = 3;
                break;
            case FULLSCREEN_TALL_LARGE:
                aspectRatioHeight = 3;
                break;
            case FULLSCREEN_WIDE_SMALL:
                aspectRatioHeight = 2;
                break;
            case FULLSCREEN_WIDE_MEDIUM:
                aspectRatioHeight = 2;
                break;
            case FULLSCREEN_WIDE_LARGE:
                aspectRatioHeight = 2;
                break;

            // Slim gives 3 against a width of 2, otherwise 4 against a width of 3.
            case INTERSTITIAL_PORTRAIT:
                if (Tapdaq.tapdaq().properties().isSlim()) {
                    aspectRatioHeight = 3;
                } else {
                    aspectRatioHeight = 4;
                }
                break;
            case INTERSTITIAL_LANDSCAPE:
                if (Tapdaq.tapdaq().properties().isSlim()) {
                    aspectRatioHeight = 3;
                } else {
                    aspectRatioHeight = 4;
                }
                break;

            case NEWSFEED_TALL_SMALL:
                aspectRatioHeight = 2;
                break;
            case NEWSFEED_TALL_MEDIUM:
                aspectRatioHeight = 2;
                break;
            case NEWSFEED_TALL_LARGE:
                aspectRatioHeight = 2;
                break;
            case NEWSFEED_WIDE_SMALL:
                aspectRatioHeight = 1;
                break;
            case NEWSFEED_WIDE_MEDIUM:
                aspectRatioHeight = 1;
                break;
            case NEWSFEED_WIDE_LARGE:
                aspectRatioHeight = 1;
                break;

            case SQUARE_SMALL:
                aspectRatioHeight = 1;
                break;
            case SQUARE_MEDIUM:
                aspectRatioHeight = 1;
                break;
            case SQUARE_LARGE:
                aspectRatioHeight = 1;
                break;

            case STRIP_WIDE_SMALL:
                aspectRatioHeight = 1;
                break;
            case STRIP_WIDE_MEDIUM:
                aspectRatioHeight = 1;
                break;
            case STRIP_WIDE_LARGE:
                aspectRatioHeight = 1;
                break;
            // A tall strip's height term of 5 against width 1 gives the 1:5 ratio.
            case STRIP_TALL_SMALL:
                aspectRatioHeight = 5;
                break;
            case STRIP_TALL_MEDIUM:
                aspectRatioHeight = 5;
                break;
            case STRIP_TALL_LARGE:
                aspectRatioHeight = 5;
                break;

            // Kept at 0 to match the width method's default, so an unlisted type reads as 0:0.
            default:
                aspectRatioHeight = 0;
                break;
        }

        return aspectRatioHeight;
    }
}
