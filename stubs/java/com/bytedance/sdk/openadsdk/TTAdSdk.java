// Stand-in for the ad SDK's entry point (the ad SDK, an ad service, is not served here).
package com.bytedance.sdk.openadsdk;

public class TTAdSdk {
    private static final TTAdManager sManager = new TTAdManager();

    public static TTAdManager getAdManager() {
        return sManager;
    }
}
