// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.nativead.api;

import android.view.View;

/** Never handed out: ATNative.getNativeAd() is always null. */
public class NativeAd {
    NativeAd() { }

    public boolean isNativeExpress() { return false; }

    public void renderAdContainer(ATNativeAdView view, View selfRenderView) { }

    public void prepare(ATNativeAdView view, View prepareInfo) { }

    public void setNativeEventListener(ATNativeEventListener listener) { }

    public void setDislikeCallbackListener(ATNativeDislikeListener listener) { }

    public void destory() { }
}
