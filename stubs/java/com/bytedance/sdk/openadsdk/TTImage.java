// Stand-in for the ad SDK's ad image (the ad SDK, an ad service, is not served here).
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final String mImageUrl;

    public TTImage(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getImageUrl() {
        return mImageUrl;
    }
}
