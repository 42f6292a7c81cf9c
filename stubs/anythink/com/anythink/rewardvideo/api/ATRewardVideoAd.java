// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.rewardvideo.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.anythink.core.api.ATShowConfig;
import com.anythink.core.api.AdError;
import java.util.Map;

/** load() answers no fill; the ad is never ready, so show() has nothing to show. */
public class ATRewardVideoAd {
    private final String placementId;
    private Map<String, ?> localExtra;
    private ATRewardVideoListener listener;

    public ATRewardVideoAd(Context context, String placementId) { this.placementId = placementId; }

    public void setLocalExtra(Map<String, ?> localExtra) { this.localExtra = localExtra; }

    public void setAdListener(ATRewardVideoListener listener) { this.listener = listener; }

    public boolean isAdReady() { return false; }

    public void show(android.app.Activity activity, ATShowConfig config) { }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRewardedVideoAdFailed(AdError.noFill());
        });
    }
}
