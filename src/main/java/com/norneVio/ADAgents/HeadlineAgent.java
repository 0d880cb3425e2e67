/*
 * Keeps one ad client for the whole app, made by init from the SDK's shared manager; each init
 * call replaces it.
 */
package com.norneVio.ADAgents;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;

public class HeadlineAgent {
    public static TTAdNative mTTAdNative;

    /**
     * 宿主启动时调用，创建广告客户端
     */
    public static void init(Context context) {
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
    }
}
