// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.banner.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.anythink.core.api.AdError;
import java.util.Map;

/** A plain, empty view; loadAd() answers no fill. */
public class ATBannerView extends FrameLayout {
    private String placementId;
    private Map<String, ?> localExtra;
    private ATBannerListener listener;

    public ATBannerView(Context context) { super(context); }

    public void setPlacementId(String placementId) { this.placementId = placementId; }

    public void setLocalExtra(Map<String, ?> localExtra) { this.localExtra = localExtra; }

    public void setBannerAdListener(ATBannerListener listener) { this.listener = listener; }

    /** Drops the listener, so an answer still pending reaches no one. */
    public void destroy() { listener = null; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onBannerFailed(AdError.noFill());
        });
    }
}
