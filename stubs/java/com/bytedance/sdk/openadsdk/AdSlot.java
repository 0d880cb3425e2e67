// Stand-in for the ad SDK's ad request (the ad SDK, an ad service, is not served here).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String mCodeId;

    public String getCodeId() {
        return mCodeId;
    }

    public static class Builder {
        private final AdSlot mSlot = new AdSlot();

        public Builder setCodeId(String codeId) {
            mSlot.mCodeId = codeId;
            return this;
        }

        /**
         * Ignored here, unlike the SDK, which keeps the setting.
         */
        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setNativeAdType(int type) {
            return this;
        }

        public AdSlot build() {
            return mSlot;
        }
    }
}
