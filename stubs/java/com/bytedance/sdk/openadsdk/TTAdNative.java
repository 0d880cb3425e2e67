// Stand-in for the ad SDK's ad client (the ad SDK, an ad service, is not served here).
package com.bytedance.sdk.openadsdk;

import java.util.List;

public interface TTAdNative {
    interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    void loadNativeAd(AdSlot slot, NativeAdListener listener);

    void loadFeedAd(AdSlot slot, FeedAdListener listener);
}
