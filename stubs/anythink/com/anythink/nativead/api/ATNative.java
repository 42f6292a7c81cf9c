// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.nativead.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.anythink.core.api.AdError;
import java.util.Map;

/** makeAdRequest() answers no fill; getNativeAd() is always null. */
public class ATNative {
    private final String placementId;
    private final ATNativeNetworkListener listener;
    private Map<String, ?> localExtra;

    public ATNative(Context context, String placementId, ATNativeNetworkListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, ?> localExtra) { this.localExtra = localExtra; }

    public void makeAdRequest() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onNativeAdLoadFail(AdError.noFill());
        });
    }

    public NativeAd getNativeAd() { return null; }
}
