/*
 * Downloads a creative's image over HTTP with a new DefaultHttpClient per request, decodes it with
 * BitmapFactory and stores the bitmap on the Creative. cache reports the outcome as a boolean: a
 * network error or data that does not decode is logged and gives false, leaving the creative's
 * image unchanged.
 */
package com.tapdaq.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CacheIntegrationServiceImpl implements CacheIntegrationService {

    public CacheIntegrationServiceImpl() {
    }

    public boolean cache(Ad adForCaching) {
        Creative creative = adForCaching.getCreative();

        Bitmap image;
        try {
            image = fetchBitmapFromUrl(creative.getImageUrl());
            // decodeStream gives null for data it cannot decode, so that case becomes an
            // IOException and shares the failure path.
            if (image == null)
                throw new IOException("Not an image: " + creative.getImageUrl());
        } catch (IOException e) {
            Log.e("TAPDAQ", "Caching failed. creativeId=" + creative.getCreativeId(), e);
            return false;
        }
        Log.i("TAPDAQ", "Ad was cached successfully. creativeId=" + creative.getCreativeId());

        creative.setImage(image);
        return true;
    }

    /**
     * Blocks until the body is read, which is why AdQueue runs it on low-priority threads.
     */
    public Bitmap fetchBitmapFromUrl(String imageUrl) throws IOException {
        InputStream in = fetch(imageUrl);
        Bitmap image = BitmapFactory.decodeStream(in);
        in.close();

        return image;
    }

    private InputStream fetch(String urlString) throws IOException {
        HttpGet request = new HttpGet(urlString);
        HttpResponse response = getNewHttpClient().execute(request);

        return response.getEntity().getContent();
    }

    private HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }
}
