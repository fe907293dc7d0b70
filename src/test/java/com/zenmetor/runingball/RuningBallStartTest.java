package com.zenmetor.runingball;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric: launches RuningBall, runs its main looper until the interstitial
 * is on screen (at most 60 s) and prints what the app did. Needs the stand-ins: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class RuningBallStartTest {

    @Before
    public void setUp() throws Exception {
        AppTesting.resetStatics();
    }

    @Test
    public void startShowsAnInterstitialAndSendsTheLandingEvent() throws Exception {
        // Counted first, so only this run's batches are printed.
        int batchesBefore = collectedBatches().length();
        RuningBall activity = Robolectric.buildActivity(RuningBall.class).setup().get();

        Dialog dialog = null;
        // Idling the main looper lets posted SDK work run until a dialog shows.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                break;
        }
        assertTrue("no interstitial is on screen", dialog != null && dialog.isShowing());
        FrameLayout content = (FrameLayout) dialog.findViewById(android.R.id.content);
        // The interstitial image is the first child of the content's first child.
        ImageView image = (ImageView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        System.out.println("RuningBall: interstitial on screen, image " + bitmap.getWidth() + "x" + bitmap.getHeight());

        // This is 0 when no landing time was saved, which fails the final check.
        long landingTime = activity.getSharedPreferences("com_talrerio_sdk", 0).getLong("login_time", 0);
        System.out.println("RuningBall: landing event stored at " + landingTime + " (ms)");
        // Waits up to 100 × 100 ms = 10 s for a new batch.
        for (int i = 0; i < 100 && collectedBatches().length() == batchesBefore; i++)
            Thread.sleep(100);
        JSONArray batches = collectedBatches();
        for (int i = batchesBefore; i < batches.length(); i++)
            System.out.println("RuningBall: the collector got " + batches.getJSONArray(i));
        // The landing event counts as collected if its time appears anywhere in the batches.
        assertTrue("the landing event did not reach the collector",
                landingTime > 0 && batches.toString().contains(String.valueOf(landingTime)));
    }

    private static JSONArray collectedBatches() throws Exception {
        try (InputStream in = new URL("http://collector.example/index.php").openStream()) {
            return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
