// Stand-in for the ad SDK's feed ad (the ad SDK, an ad service, is not served here).
package com.bytedance.sdk.openadsdk;

import java.util.List;

public class TTFeedAd extends TTNativeAd {
    public TTFeedAd(String title, String description, TTImage icon, List<TTImage> imageList) {
        super(title, description, icon, imageList);
    }
}
