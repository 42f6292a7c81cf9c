// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.AdError;
import java.util.Map;

/** loadAd() answers no fill; the ad is never ready, so show() has nothing to show. */
public class ATSplashAd {
    private final String placementId;
    private final ATSplashAdEZListener listener;
    private Map<String, ?> localExtra;

    public ATSplashAd(Context context, String placementId, ATSplashAdEZListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public static void entryAdScenario(String placementId, String scenarioId) { }

    public boolean isAdReady() { return false; }

    public void setLocalExtra(Map<String, ?> localExtra) { this.localExtra = localExtra; }

    public void show(Activity activity, ViewGroup container, Object skipInfo, ATShowConfig config) { }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onNoAdError(AdError.noFill());
        });
    }
}
