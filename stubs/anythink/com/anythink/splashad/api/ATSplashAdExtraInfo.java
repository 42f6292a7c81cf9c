// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.splashad.api;

public class ATSplashAdExtraInfo {
}
