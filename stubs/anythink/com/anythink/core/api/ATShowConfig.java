// Stand-in for the AnyThink (TopOn) ad SDK, which is not served: ads are not rebuilt; every load answers "no fill".
package com.anythink.core.api;

public class ATShowConfig {
    private ATShowConfig() { }

    public static class Builder {
        public Builder scenarioId(String scenarioId) { return this; }

        public ATShowConfig build() { return new ATShowConfig(); }
    }
}
