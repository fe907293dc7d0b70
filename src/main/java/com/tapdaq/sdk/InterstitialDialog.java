/*
 * Shows an interstitial creative's bitmap in a transparent, untitled Android dialog, scaled to fit
 * within 80% of the screen, with an XButton at the top right that closes it. The constructor reads
 * the screen size first because the button diameter, the image margins and the image's layout size
 * all derive from it, then setUp builds the view tree. Tapping the image dismisses the dialog,
 * fires the click callback, opens the ad's click URL and sends click stats. The X button, a touch
 * outside and cancel only close it, and every close passes through the overridden dismiss, which
 * reports the close callback. The impression record is built up front and handed to the caller
 * through getImpressionData.
 */
package com.tapdaq.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

class InterstitialDialog extends Dialog {
    /**
     * Fraction of the screen taken by the image's binding side.
     */
    private static final double MAX_SCREEN_INTERSTITIAL_RATIO = 0.8;
    /**
     * Button diameter as a fraction of the longer screen side.
     */
    private static final double SCREEN_X_BUTTON_RATIO = 0.04;

    private final Bitmap image;
    private final ImpressionData impressionData;
    private final int xButtonDiameter;
    private final FrameLayout frameLayout;
    private final ImageView interstitialView;
    private final XButton xButtonView;
    private InterstitialAd interstitial;
    /**
     * Half the button diameter, used as the image margin on every side; since the button sits at
     * the frame's top-right corner, its centre lands exactly on the image's top-right corner.
     */
    private int xButtonOffset;
    private int screenHeight;
    private int screenWidth;


    public InterstitialDialog(final Context context, InterstitialAd interstitialAd) {
        super(context);

        // Must run first: getXButtonDiameterDips and setHeightAndWidthLayoutParams read
        // screenHeight and screenWidth, which are still 0 before this call.
        setScreenDimensions(context);

        this.interstitial = interstitialAd;

        Creative creative = interstitialAd.getCreative();

        this.image = creative.getImage();

        // The type is fixed to INTERSTITIAL_PORTRAIT here and in sendClickData, so the impression
        // and click records carry the same type.
        this.impressionData = new ImpressionData(interstitialAd.getTargetingId(),
                creative.getCreativeId(),
                CreativeType.INTERSTITIAL_PORTRAIT);

        // The diameter must be known before the offset and the XButton are created from it.
        this.xButtonDiameter = getXButtonDiameterDips();
        this.xButtonOffset = (int) (xButtonDiameter * 0.5);
        this.frameLayout = new FrameLayout(context);
        this.interstitialView = new ImageView(context);
        this.xButtonView = new XButton(context, xButtonDiameter);

        setUp(context);
    }

    private void setScreenDimensions(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;
        screenWidth = displaymetrics.widthPixels;
    }

    private void setUp(Context context) {
        // Android requires window features to be requested before setContentView, so this stays
        // ahead of the content being set below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An outside touch cancels the dialog, which ends in dismiss and therefore still reports
        // the close.
        setCanceledOnTouchOutside(true);
        // A transparent window background leaves only the image and button visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        setUpFrameLayout();
        setUpInterstitialView(context);
        setUpXButtonView(context);

        // Children are added image first so the button is drawn on top of the image corner it
        // overlaps.
        this.frameLayout.addView(this.interstitialView);
        this.frameLayout.addView(this.xButtonView);

        setContentView(this.frameLayout);
    }

    private void setUpFrameLayout() {
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        this.frameLayout.setLayoutParams(frameLayoutParams);
    }

    private void setUpInterstitialView(final Context context) {
        FrameLayout.LayoutParams layoutParamsInterstitial = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        setHeightAndWidthLayoutParams(context, layoutParamsInterstitial);

        // The margins leave room for the half of the button that sits outside the image.
        layoutParamsInterstitial.setMargins(xButtonOffset, xButtonOffset, xButtonOffset, xButtonOffset);

        this.interstitialView.setImageBitmap(this.image);
        this.interstitialView.setClickable(true);
        this.interstitialView.setLayoutParams(layoutParamsInterstitial);

        this.interstitialView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means one tap reports the close callback before the click
                // callback.
                dismiss();
                Tapdaq.tapdaq().callbacks().didClickInterstitial();

                // Open the clickUrl
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(interstitial.getClickUrl())));

                // Stats are sent with the context given to the constructor, after the browser
                // intent has been started.
                sendClickData(context);
            }
        });
    }

    /**
     * Both ratios are height over width. On a 1080x1920 screen (1.78) an image whose drawable
     * reports 600x1200 (2.0) is taller, so its height becomes 1920*0.8 = 1536 and its width
     * 600*1536/1200 = 768; a wider image instead fixes the width at 864 and scales the height the
     * same way.
     */
    private void setHeightAndWidthLayoutParams(Context context, FrameLayout.LayoutParams layoutParamsInterstitial) {
        double displayRatio = getDisplayAspectRatio();
        double imageRatio = getInterstitialAspectRatio();
        if (imageRatio > displayRatio) {
            int constrainedHeight = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            double constraintRatio = (double) constrainedHeight /
                    getInterstitialAsDrawable(context).getIntrinsicHeight();
            layoutParamsInterstitial.height = constrainedHeight;
            layoutParamsInterstitial.width = (int) (getInterstitialAsDrawable(context).getIntrinsicWidth() * constraintRatio);
        } else if (imageRatio < displayRatio) {
            int constrainedWidth = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
            double constraintRatio = (double) constrainedWidth /
                    getInterstitialAsDrawable(context).getIntrinsicWidth();
            layoutParamsInterstitial.width = constrainedWidth;
            layoutParamsInterstitial.height = (int) (getInterstitialAsDrawable(context).getIntrinsicHeight() * constraintRatio);
        } else {
            layoutParamsInterstitial.height = (int) (screenHeight * MAX_SCREEN_INTERSTITIAL_RATIO);
            layoutParamsInterstitial.width = (int) (screenWidth * MAX_SCREEN_INTERSTITIAL_RATIO);
        }
    }

    /**
     * A new drawable is built on each call from the same bitmap; going through the context's
     * resources lets its intrinsic size reflect display-density scaling rather than raw bitmap
     * pixels.
     */
    private BitmapDrawable getInterstitialAsDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), this.image);
    }

    /**
     * Height over width, the same orientation as getDisplayAspectRatio, so the two can be compared
     * directly.
     */
    private double getInterstitialAspectRatio() {
        return (double) image.getHeight() / image.getWidth();
    }

    private double getDisplayAspectRatio() {
        return (double) screenHeight / screenWidth;
    }

    @SuppressLint("RtlHardcoded")
    private void setUpXButtonView(Context context) {
        FrameLayout.LayoutParams layoutParamsXButton = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Horizontal gravity alone leaves the button at the top, and RIGHT rather than END keeps
        // it on the right in right-to-left layouts, hence the suppressed lint warning.
        layoutParamsXButton.gravity = Gravity.RIGHT;

        // A blank bitmap of the diameter's size gives the view that intrinsic size under
        // WRAP_CONTENT.
        Bitmap bitmap = Bitmap.createBitmap(xButtonDiameter, xButtonDiameter, Bitmap.Config.ARGB_8888);

        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        this.xButtonView.setImageDrawable(drawable);

        this.xButtonView.setLayoutParams(layoutParamsXButton);
        this.xButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the dialog; no click callback or stats are sent.
                dismiss();
            }
        });
    }

    private void sendClickData(Context context) {
        Tapdaq.tapdaq().sendStats(new ClickData(interstitial.getTargetingId(),
                                      interstitial.getCreative().getCreativeId(),
                                      CreativeType.INTERSTITIAL_PORTRAIT),
                context);
    }

    /**
     * Computed in pixels as 4% of the longer display side, e.g. 1920x1080 gives (int) 76.8 = 76.
     */
    private int getXButtonDiameterDips() {
        return screenHeight > screenWidth ? (int) (screenHeight * SCREEN_X_BUTTON_RATIO)
                : (int) (screenWidth * SCREEN_X_BUTTON_RATIO);
    }

    /**
     * Built in the constructor; the dialog never sends it itself.
     */
    public ImpressionData getImpressionData() {
        return this.impressionData;
    }

    @Override
    public void dismiss() {
        // Reported before the dialog closes, and reached by every close path: the image tap, the X
        // button, an outside touch and cancel.
        Tapdaq.tapdaq().callbacks().didCloseInterstitial();
        super.dismiss();
    }

    @Override
    public void cancel() {
        // Dialog.cancel() ends in dismiss(), which reports the close
        super.cancel();
    }

    public ImageView getInterstitialView() {
        return interstitialView;
    }

    public ImageView getxButtonView() {
        return xButtonView;
    }
}
