package com.zenmetor.runingball;

import static org.junit.Assert.assertNotNull;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric: launches RuningBall, runs its main looper until the interstitial
 * is on screen (at most 60 s) and prints what the app did. Needs the stand-ins: stubs/run mvn test -Dtest=RuningBallStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class RuningBallStartTest {

    @Test
    public void startShowsAnInterstitialAndSendsTheLandingEvent() throws Exception {
        int rowsBefore = collectedRows();
        RuningBall activity = Robolectric.buildActivity(RuningBall.class).setup().get();

        Dialog dialog = null;
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                break;
        }
        for (int i = 0; i < 100 && collectedRows() == rowsBefore; i++)
            Thread.sleep(100);

        assertNotNull("no interstitial was displayed", dialog);
        assertTrue(dialog.isShowing());
        FrameLayout frame = (FrameLayout) dialog.findViewById(android.R.id.content);
        ImageView image = (ImageView) ((FrameLayout) frame.getChildAt(0)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        System.out.println("RuningBall: interstitial on screen, image " + bitmap.getWidth() + "x" + bitmap.getHeight());

        long landingTime = activity.getSharedPreferences("com_talrerio_sdk", 0).getLong("login_time", 0);
        System.out.println("RuningBall: landing event stored at " + landingTime + " (ms)");
        System.out.println("RuningBall: the collector got " + collected());
        assertTrue("the landing event did not reach the collector", collectedRows() > rowsBefore);
        activity.finish();
    }

    static String collected() throws Exception {
        try (InputStream in = new URL("http://collector.example/index.php").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static int collectedRows() throws Exception {
        return collected().split("landing").length - 1;
    }
}
