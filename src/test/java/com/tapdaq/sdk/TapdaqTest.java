package com.tapdaq.sdk;

import static com.zenmetor.runingball.AppTesting.await;
import static com.zenmetor.runingball.AppTesting.awaitStandInsLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.zenmetor.runingball.AppTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ad SDK's jobs, run against the ad server stand-in (stubs/run).
 */
@RunWith(RobolectricTestRunner.class)
public class TapdaqTest {

    /**
     * hasAdsAvailable may come from SDK threads while await reads on the test thread, hence the
     * concurrent set.
     */
    static class RecordingCallbacks extends TapdaqCallbacks {
        final Set<CreativeType> available = new CopyOnWriteArraySet<>();
        int displayed;
        int failed;
        int closed;

        @Override
        public void hasAdsAvailable(CreativeType creativeType) {
            available.add(creativeType);
        }

        @Override
        public void didDisplayInterstitial() {
            displayed++;
        }

        @Override
        public void didFailToDisplayInterstitial() {
            failed++;
        }

        @Override
        public void didCloseInterstitial() {
            closed++;
        }
    }

    private Application application;
    private final RecordingCallbacks callbacks = new RecordingCallbacks();

    @Before
    public void setUp() throws Exception {
        AppTesting.resetStatics();
        application = RuntimeEnvironment.getApplication();
    }

    private void initializeAndAwaitAds(String applicationId, CreativeType... creativeTypes) throws Exception {
        Tapdaq.tapdaq().initialize(application, applicationId, "key",
                new TapdaqConfig().withCreativeTypesSupport(creativeTypes).withMaxNumberOfCachedAdverts(2), callbacks);
        // Only the first type is awaited. Tests wait for the others themselves.
        await("ads of " + creativeTypes[0], () -> callbacks.available.contains(creativeTypes[0]));
    }

    @Test
    public void initializeBootsUpAndCachesTheQueuesOfTheConfiguredTypes() throws Exception {
        initializeAndAwaitAds("init", CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE);
        await("landscape ads", () -> callbacks.available.contains(CreativeType.INTERSTITIAL_LANDSCAPE));

        awaitStandInsLog("POST /v2/analytics/bootup", "\"country\"", "\"firstBootup\":true",
                "\"identifier\":\"" + Tapdaq.tapdaq().properties().getIdfa() + "\"");
        // Queue ids carry the server's slim name of the type.
        assertEquals("queue-INTERSTITIAL_PORTRAIT_SLIM",
                Tapdaq.tapdaq().getQueues().get(CreativeType.INTERSTITIAL_PORTRAIT).getQueueId());
        assertEquals("queue-INTERSTITIAL_LANDSCAPE_SLIM",
                Tapdaq.tapdaq().getQueues().get(CreativeType.INTERSTITIAL_LANDSCAPE).getQueueId());
        Ad ad = Tapdaq.tapdaq().getQueues().get(CreativeType.INTERSTITIAL_LANDSCAPE).fetchAdForDisplay();
        // Landscape images are 360 wide and 240 tall; portrait ones are 240 wide.
        assertEquals(360, ad.getCreative().getImage().getWidth());
        assertEquals(240, ad.getCreative().getImage().getHeight());
    }

    @Test
    public void displayInterstitialShowsTheAdPostsAnImpressionAndXClosesIt() throws Exception {
        initializeAndAwaitAds("display", CreativeType.INTERSTITIAL_PORTRAIT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        Tapdaq.tapdaq().displayInterstitial(activity);

        InterstitialDialog dialog = (InterstitialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, callbacks.displayed);
        assertEquals(240, ((BitmapDrawable) dialog.getInterstitialView().getDrawable()).getBitmap().getWidth());
        assertTrue(dialog.getxButtonView() instanceof XButton);
        awaitStandInsLog("POST /v2/analytics/impression", "\"advertiserId\":\"display\"");

        // The X closes the dialog and reports exactly one close.
        dialog.getxButtonView().performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, callbacks.closed);
    }

    @Test
    public void aTapOnTheInterstitialOpensItsUrlAndPostsAClick() throws Exception {
        initializeAndAwaitAds("tap", CreativeType.INTERSTITIAL_PORTRAIT);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tapdaq.tapdaq().displayInterstitial(activity);
        InterstitialDialog dialog = (InterstitialDialog) ShadowDialog.getLatestDialog();

        // A tap closes the dialog and opens the advertised app's market page.
        dialog.getInterstitialView().performClick();

        assertFalse(dialog.isShowing());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().startsWith("market://details?id=com.example.advertised"));
        awaitStandInsLog("POST /v2/analytics/click", "\"advertiserId\":\"tap\"");
    }

    @Test
    public void aNativeAdvertComesWithItsMetadataAndImageAndPostsDisplayAndClick() throws Exception {
        initializeAndAwaitAds("native", CreativeType.NEWSFEED_WIDE_SMALL);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        NativeAd ad = Tapdaq.tapdaq().getNativeAdvert(CreativeType.NEWSFEED_WIDE_SMALL);

        assertTrue(ad.getAppName().startsWith("Advertised "));
        assertEquals("Games", ad.getCategory());
        // The image is twice as wide as tall, which the impression reports as height 1, width 2.
        assertEquals(2 * ad.getImage().getHeight(), ad.getImage().getWidth());
        ad.triggerDisplay(activity);
        awaitStandInsLog("POST /v2/analytics/impression", "\"advertiserId\":\"native\"", "\"height\":1,\"width\":2");
        ad.triggerClick(activity);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        awaitStandInsLog("POST /v2/analytics/click", "\"advertiserId\":\"native\"");
    }

    @Test
    public void aStatThatFailedToSendIsSentLaterWithItsIds() throws Exception {
        initializeAndAwaitAds("resend", CreativeType.INTERSTITIAL_PORTRAIT);
        // an earlier run kept this impression unsent
        new TapdaqStatData().addUnsentStat(new ImpressionData("target-INTERSTITIAL_PORTRAIT_SLIM-2",
                "creative-INTERSTITIAL_PORTRAIT_SLIM-2", CreativeType.INTERSTITIAL_PORTRAIT), application);

        Tapdaq.tapdaq().sendStats(new ImpressionData("target-INTERSTITIAL_PORTRAIT_SLIM-1",
                "creative-INTERSTITIAL_PORTRAIT_SLIM-1", CreativeType.INTERSTITIAL_PORTRAIT), application);

        awaitStandInsLog("POST /v2/analytics/impression", "\"advertiserId\":\"resend\"",
                "\"targetingId\":\"target-INTERSTITIAL_PORTRAIT_SLIM-2\"", "\"creativeId\":\"creative-INTERSTITIAL_PORTRAIT_SLIM-2\"");
        await("no unsent stats", () -> "".equals(new TapdaqHelper().getSharedPreferences(application)
                .getString(TapdaqSharedPreferencesKeys.UNSENT_IMPRESSION_DATA, null)));
    }

    @Test
    public void aLaterInitializeRestoresTheSavedQueuesAndConfig() throws Exception {
        initializeAndAwaitAds("restore", CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE);
        // Both queue ids are saved, joined by ';', before the statics are forgotten.
        await("queue ids saved", () -> new TapdaqHelper().getSharedPreferences(application).getString("queueIds", "").contains(";"));
        AppTesting.resetStatics();
        RecordingCallbacks laterCallbacks = new RecordingCallbacks();

        // A null config makes initialize use the saved one.
        Tapdaq.tapdaq().initialize(application, "restore", "key", null, laterCallbacks);

        assertEquals("queue-INTERSTITIAL_LANDSCAPE_SLIM",
                Tapdaq.tapdaq().getQueues().get(CreativeType.INTERSTITIAL_LANDSCAPE).getQueueId());
        assertEquals(2, Tapdaq.tapdaq().config().getMaxNumberOfCachedAdverts());
        assertTrue(Tapdaq.tapdaq().config().getSupportedCreativeTypes().contains(CreativeType.INTERSTITIAL_LANDSCAPE));
        assertNotNull(Tapdaq.tapdaq().properties());
        await("restored ads", () -> laterCallbacks.available.contains(CreativeType.INTERSTITIAL_PORTRAIT));
    }
}
