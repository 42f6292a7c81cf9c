// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.splashad.api;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;

public abstract class ATSplashAdEZListener {
    public abstract void onAdLoaded();
    public abstract void onNoAdError(AdError adError);
    public abstract void onAdDismiss(ATAdInfo info, ATSplashAdExtraInfo extraInfo);
    public abstract void onAdShow(ATAdInfo info);
    public abstract void onAdClick(ATAdInfo info);
}
