/*
 * Holds a native ad's store-style descriptive strings alongside the Ad fields, for the host app to
 * lay out itself. setCreativeType must be called before triggerDisplay or triggerClick, because
 * both stats records carry that type and it starts as null. triggerDisplay sends an impression,
 * and triggerClick opens the click URL and then sends a click record. getCreativeId reads the
 * creative without the null check that getImage makes, so the two trigger methods expect a
 * creative to be present.
 */
package com.tapdaq.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.Nullable;

public class NativeAd extends Ad {
    private final String iconUrl;
    private final String appName;
    private final String description;
    private final String ageRating;
    private final String appSize;
    private final String averageReview;
    private final String totalReviews;
    private final String category;
    private final String appVersion;
    private final String price;
    private final String currency;

    /**
     * The only mutable field; it stays null until setCreativeType is called.
     */
    private CreativeType creativeType;

    public NativeAd(String applicationId, String subscriptionId, String targetingId, String storeId,
                    String customUrl, boolean isBlockingIfAlreadyInstalled,
                    String iconUrl,
                    String appName,
                    String description,
                    String ageRating,
                    String appSize,
                    String averageReview,
                    String totalReviews,
                    String category,
                    String appVersion,
                    String price,
                    String currency) {

        super(applicationId, subscriptionId, targetingId, storeId, customUrl, isBlockingIfAlreadyInstalled);
        this.iconUrl = iconUrl;
        this.appName = appName;
        this.description = description;
        this.ageRating = ageRating;
        this.appSize = appSize;
        this.averageReview = averageReview;
        this.totalReviews = totalReviews;
        this.category = category;
        this.appVersion = appVersion;
        this.price = price;
        this.currency = currency;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAppName() {
        return appName;
    }

    public String getDescription() {
        return description;
    }

    public String getAgeRating() {
        return ageRating;
    }

    public String getAppSize() {
        return appSize;
    }

    public String getAverageReview() {
        return averageReview;
    }

    public String getTotalReviews() {
        return totalReviews;
    }

    public String getCategory() {
        return category;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCreativeType(CreativeType creativeType) {
        this.creativeType = creativeType;
    }

    public void triggerDisplay(Context context) {
        // targetingId is read directly from the Ad base class.
        Tapdaq.tapdaq().sendStats(new ImpressionData(targetingId, getCreativeId(), creativeType), context);
    }

    public void triggerClick(Context context) {
        // The browser is started before stats are sent, so if startActivity throws (for example
        // when no activity handles the URL), no click record goes out.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getClickUrl())));
        Tapdaq.tapdaq().sendStats(new ClickData(targetingId, getCreativeId(), creativeType), context);
    }

    /**
     * Returns null when no creative has been attached, rather than throwing.
     */
    @Nullable
    public Bitmap getImage() {
        Creative creative = getCreative();
        return creative == null ? null : creative.getImage();
    }

    private String getCreativeId() {
        return getCreative().getCreativeId();
    }
}
