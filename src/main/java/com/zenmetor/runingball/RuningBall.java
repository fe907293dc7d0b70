package com.zenmetor.runingball;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.talrerio.stats.LocalServer;
import com.tapdaq.sdk.CreativeType;
import com.tapdaq.sdk.Tapdaq;
import com.tapdaq.sdk.TapdaqCallbacks;
import com.tapdaq.sdk.TapdaqConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's launcher activity: starts the stats and the ads. The game engine itself is not part of this project.
 */
public class RuningBall extends Activity {
    static final String TAPDAQ_APPLICATION_ID = "runingball";
    static final String TAPDAQ_CLIENT_KEY = "runingball-client-key";

    private boolean interstitialDisplayed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalServer.init(this);
        LocalServer.startServer();
        try {
            LocalServer.sendJson(new JSONObject().put("talrerio_type", "landing").put("active", "-1"));
        } catch (JSONException e) {
            Log.e("RuningBall", "Could not build the landing event", e);
        }

        TapdaqConfig config = new TapdaqConfig()
                .withCreativeTypesSupport(CreativeType.INTERSTITIAL_PORTRAIT, CreativeType.INTERSTITIAL_LANDSCAPE)
                .withMaxNumberOfCachedAdverts(3);
        Tapdaq.tapdaq().initialize(this, TAPDAQ_APPLICATION_ID, TAPDAQ_CLIENT_KEY, config, new TapdaqCallbacks() {
            @Override
            public void hasAdsAvailable(CreativeType creativeType) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!interstitialDisplayed)
                            Tapdaq.tapdaq().displayInterstitial(RuningBall.this);
                    }
                });
            }

            @Override
            public void didDisplayInterstitial() {
                interstitialDisplayed = true;
            }
        });
    }
}
