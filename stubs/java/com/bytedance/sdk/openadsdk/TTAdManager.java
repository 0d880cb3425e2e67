// Stand-in for the ad SDK's ad manager (the ad SDK, an ad service, is not served here).
// Its clients serve only the ads that a caller gave it with putAd, one for each code id.
package com.bytedance.sdk.openadsdk;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TTAdManager {
    private final Map<String, TTFeedAd> mAds = new HashMap<>();

    public void putAd(String codeId, TTFeedAd ad) {
        mAds.put(codeId, ad);
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative() {
            @Override
            public void loadNativeAd(AdSlot slot, NativeAdListener listener) {
                // Answers synchronously here; the SDK answers after a network request.
                TTFeedAd ad = mAds.get(slot.getCodeId());
                if (ad == null) {
                    listener.onError(-1, "no ad for code id " + slot.getCodeId());
                } else {
                    listener.onNativeAdLoad(Collections.<TTNativeAd>singletonList(ad));
                }
            }

            @Override
            public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
                TTFeedAd ad = mAds.get(slot.getCodeId());
                if (ad == null) {
                    listener.onError(-1, "no ad for code id " + slot.getCodeId());
                } else {
                    listener.onFeedAdLoad(Collections.singletonList(ad));
                }
            }
        };
    }
}
