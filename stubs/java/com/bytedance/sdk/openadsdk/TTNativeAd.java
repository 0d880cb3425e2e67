// Stand-in for the ad SDK's native ad (the ad SDK, an ad service, is not served here).
package com.bytedance.sdk.openadsdk;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class TTNativeAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }

    private final String mTitle;
    private final String mDescription;
    private final TTImage mIcon;
    private final List<TTImage> mImageList;

    public TTNativeAd(String title, String description, TTImage icon, List<TTImage> imageList) {
        mTitle = title;
        mDescription = description;
        mIcon = icon;
        mImageList = imageList;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public TTImage getIcon() {
        return mIcon;
    }

    public List<TTImage> getImageList() {
        return mImageList;
    }

    /** A tap on a view in creativeViews reports onAdCreativeClick, one on a view only in clickViews onAdClicked. */
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews, final List<View> creativeViews,
                                           final AdInteractionListener listener) {
        // This stub only sets click listeners and never calls onAdShow, whereas the SDK itself
        // reports onAdShow once the registered ad is shown.
        List<View> views = new ArrayList<>(clickViews);
        views.addAll(creativeViews);
        for (View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (creativeViews.contains(v)) {
                        listener.onAdCreativeClick(v, TTNativeAd.this);
                    } else {
                        listener.onAdClicked(v, TTNativeAd.this);
                    }
                }
            });
        }
    }
}
