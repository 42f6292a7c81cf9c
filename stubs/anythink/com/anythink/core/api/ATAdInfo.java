// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.core.api;

public class ATAdInfo {
    private String showId;

    public String getShowId() { return showId; }
}
