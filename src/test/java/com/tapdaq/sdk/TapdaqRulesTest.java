package com.tapdaq.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import com.zenmetor.runingball.AppTesting;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The rules the ad SDK's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TapdaqRulesTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private Application application;
    private Tapdaq tapdaq;
    private final TapdaqTest.RecordingCallbacks callbacks = new TapdaqTest.RecordingCallbacks();

    @Before
    public void setUp() throws Exception {
        AppTesting.resetStatics();
        application = RuntimeEnvironment.getApplication();
        tapdaq = Tapdaq.tapdaq();
        // Context and callbacks are set by reflection instead of initialize, so no request is
        // made. The callbacks count failures.
        AppTesting.set(Tapdaq.class, tapdaq, "context", application);
        AppTesting.set(Tapdaq.class, tapdaq, "callbacks", callbacks);
        tapdaq.updateProperties(properties(true, new Date(System.currentTimeMillis() + DAY)));
    }

    private TapdaqProperties properties(boolean isSlim, Date frequencyCapExpiration) {
        // 3 and 2 come back as aspect-ratio height and width. The last argument is the slim shape.
        return new TapdaqProperties("app", "key", "idfa", "1.0", "US", "en", "1.0", frequencyCapExpiration, 3, 2, false, isSlim);
    }

    private static InterstitialAd ad(String targetingId, String storeId, boolean isBlockingIfAlreadyInstalled) {
        InterstitialAd ad = new InterstitialAd("app", null, targetingId, storeId, null, isBlockingIfAlreadyInstalled);
        // The creative id is "creative-" plus the targeting id; impression data must use the same
        // id for its counter to match.
        ad.setCreative(new Creative("creative-" + targetingId, "https://ads-service.example/none.png"));
        return ad;
    }

    @Test
    public void creativeTypesAreNamedForTheServerAfterTheDeviceShape() {
        assertEquals(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.toEnum("INTERSTITIAL_PORTRAIT_SLIM"));
        assertEquals(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.toEnum("INTERSTITIAL_PORTRAIT_FAT"));
        assertEquals(CreativeType.INTERSTITIAL_LANDSCAPE, CreativeType.toEnum("INTERSTITIAL_LANDSCAPE_SLIM"));
        // The plain name, as the preferences keep it, is accepted too.
        assertEquals(CreativeType.INTERSTITIAL_LANDSCAPE, CreativeType.toEnum("INTERSTITIAL_LANDSCAPE"));
        assertEquals(CreativeType.SQUARE_SMALL, CreativeType.toEnum("SQUARE_SMALL"));

        // setUp's properties are slim, so this is _SLIM. After the switch to not slim, portrait
        // becomes _FAT.
        assertEquals("INTERSTITIAL_LANDSCAPE_SLIM", CreativeType.INTERSTITIAL_LANDSCAPE.toStringForJSON());
        assertEquals("NEWSFEED_TALL_LARGE", CreativeType.NEWSFEED_TALL_LARGE.toStringForJSON());
        tapdaq.updateProperties(properties(false, new Date()));
        assertEquals("INTERSTITIAL_PORTRAIT_FAT", CreativeType.INTERSTITIAL_PORTRAIT.toStringForJSON());
    }

    @Test
    public void theFrequencyCapHoldsBackACreativeUntilItExpires() throws Exception {
        // A developer cap that one impression reaches.
        AppTesting.set(Tapdaq.class, tapdaq, "config", new TapdaqConfig().withFrequencyCapping(1, 1));
        AdFilter filter = new AdFilter();
        InterstitialAd ad = ad("capped", "com.example.capped", false);
        assertTrue(filter.accepts(ad));

        tapdaq.sendStats(new ImpressionData("capped", "creative-capped", CreativeType.INTERSTITIAL_PORTRAIT), application);

        assertFalse(filter.accepts(ad));
        assertTrue(filter.hasReachDeveloperFrequencyCap(ad));
        assertEquals(1, (int) new TapdaqHelper().loadImpressionCounterMapFromSharedPreferences(application).get("creative-capped"));

        // Once the cap has expired, the next check clears the counters and moves the expiration
        // more than half a day ahead.
        tapdaq.properties().setFrequencyCapExpiration(new Date(System.currentTimeMillis() - 1));
        assertTrue(filter.accepts(ad));
        assertTrue(new TapdaqHelper().loadImpressionCounterMapFromSharedPreferences(application).isEmpty());
        assertTrue(tapdaq.properties().getFrequencyCapExpiration().getTime() > System.currentTimeMillis() + DAY / 2);
    }

    @Test
    public void adsShownTodayGoBehindThoseNotShownYet() throws Exception {
        AppTesting.set(Tapdaq.class, tapdaq, "config", new TapdaqConfig());
        AdFilter filter = new AdFilter();
        InterstitialAd ad = ad("shown", "com.example.shown", false);
        assertFalse(filter.hasReachedDefaultFrequencyPreference(ad));

        tapdaq.sendStats(new ImpressionData("shown", "creative-shown", CreativeType.INTERSTITIAL_PORTRAIT), application);

        // Shown today counts against the default preference but not the developer cap, which is
        // unset.
        assertTrue(filter.hasReachedDefaultFrequencyPreference(ad));
        assertFalse(filter.hasReachDeveloperFrequencyCap(ad));
    }

    @Test
    public void adsAreBlockedByTargetingIdOrByTheirAppAlreadyInstalled() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(application.getPackageManager()).installPackage(installed);
        tapdaq.updateExcludedTargetingIds(Collections.singletonList("blocked"));

        // A blocked targeting id blocks whatever the app. An installed app blocks only when the ad
        // asks for it.
        assertTrue(tapdaq.isBlocked(ad("blocked", "com.example.other", false)));
        assertTrue(tapdaq.isBlocked(ad("free", "com.example.installed", true)));
        assertFalse(tapdaq.isBlocked(ad("free", "com.example.installed", false)));
        assertFalse(tapdaq.isBlocked(ad("free", "com.example.other", true)));
    }

    @Test
    public void displayInterstitialFailsWhenNotInitializedOrWithoutAnAd() throws Exception {
        // Without an application id this fails once. Initialized but with no queue, it fails again
        // and displays nothing.
        tapdaq.displayInterstitial(application);
        assertEquals(1, callbacks.failed);

        AppTesting.set(Tapdaq.class, tapdaq, "applicationId", "app");
        AppTesting.set(Tapdaq.class, tapdaq, "clientKey", "key");
        tapdaq.setHasBeenInitialized();
        tapdaq.displayInterstitial(application);
        assertEquals(2, callbacks.failed);
        assertEquals(0, callbacks.displayed);
    }

    @Test
    public void cancellingTheInterstitialReportsOneClose() {
        InterstitialAd ad = ad("shown", "com.example.shown", false);
        // The image is set directly, so the dialog shows without caching.
        ad.getCreative().setImage(Bitmap.createBitmap(240, 360, Bitmap.Config.ARGB_8888));
        InterstitialDialog dialog = new InterstitialDialog(Robolectric.buildActivity(Activity.class).setup().get(), ad);
        dialog.show();

        dialog.cancel();

        assertFalse(dialog.isShowing());
        assertEquals(1, callbacks.closed);
    }

    @Test
    public void whatALaunchSavesComesBackWholeOnTheNext() {
        TapdaqHelper helper = new TapdaqHelper();
        // Only the first call sees a first bootup; it records that one took place.
        assertTrue(helper.getIsFirstBootup(application));
        assertFalse(helper.getIsFirstBootup(application));

        helper.writePropertiesToSharedPreferences(tapdaq.properties(), application);
        helper.writeConfigToSharedPreferences(new TapdaqConfig().withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT)
                .withTestAdvertsEnabled(true), application);

        TapdaqProperties loaded = helper.getPropertiesLoadedFromSharedPreferences(application);
        assertEquals(3, (int) loaded.getAspectRatioHeight());
        assertEquals(2, (int) loaded.getAspectRatioWidth());
        assertTrue(helper.loadConfigFromSharedPreferences(application).testAdvertsEnabled());
    }

    @Test
    public void whatTheAdServerFailsToGiveIsNotTakenAsAQueueOrAnImage() throws Exception {
        AppTesting.set(Tapdaq.class, tapdaq, "config", new TapdaqConfig());
        TapdaqQueueIntegrationServiceImpl offline = new TapdaqQueueIntegrationServiceImpl() {
            @Override
            HttpClient getNewHttpClient() {
                HttpClient client = super.getNewHttpClient();
                // through a proxy on a closed port: the connection is refused
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 1));
                return client;
            }
        };
        // A refused connection gives null, not an empty queue.
        assertNull(offline.fetchAdQueue("app", "queue-INTERSTITIAL_PORTRAIT_SLIM"));

        // the ad server answers "not found", which a device does not decode as an image
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        InterstitialAd ad = ad("missing", "com.example.missing", false);
        // Caching fails and leaves the creative without an image.
        assertFalse(new CacheIntegrationServiceImpl().cache(ad));
        assertNull(ad.getCreative().getImage());
    }
}
