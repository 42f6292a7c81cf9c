// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.nativead.api;

import com.anythink.core.api.ATAdInfo;

public interface ATNativeEventListener {
    void onAdVideoEnd(ATNativeAdView view);
    void onAdVideoProgress(ATNativeAdView view, int progress);
    void onAdVideoStart(ATNativeAdView view);
    void onAdClicked(ATNativeAdView view, ATAdInfo info);
    void onAdImpressed(ATNativeAdView view, ATAdInfo info);
}
