/*
 * Shows one ad from the ad SDK as a centered modal dialog, either a native ad or a feed ad. The
 * constructor takes the shared ad client from HeadlineAgent and sets the content width to 80% of
 * the shorter screen side. loadInProcess or loadFeedInProcess stores the listener and sends a
 * request. On success the callback keeps the first ad, calls creatAdView to build a column with a
 * title row, a description and an image frame, registers that column for clicks, marks the ad
 * ready and fires onADLoaded. showAD should only be called after that callback: it builds the
 * dialog and its frame, and addView then puts the ad column and a close button into it; cancleAD
 * closes the dialog and reports onADClosed.
 */
package com.norneVio.HeadlineNativeAD;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.R;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.norneVio.ADAgents.HeadlineAgent;
import com.norneVio.HeadlineUtils.AutoAdjustSizeTextView;
import com.norneVio.HeadlineUtils.RoundImageView;
import com.norneVio.utils.NormalLoadPictrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class NativeDialogView {
    private ImageView mCloseImgView;
    private ImageView mWebImgView;
    /**
     * Holds the first ad of the most recent successful load; each successful load replaces it, and
     * creatAdView and creatRootLayout read it to fill the views.
     */
    private TTNativeAd mAdData;
    private Activity mActivity;
    private Context mContext;
    private Dialog mDialog;
    /**
     * Becomes true after a successful load has built the view; nothing shown here sets it back to
     * false.
     */
    private boolean mIsReady = false;
    /**
     * Taken from HeadlineAgent at construction; if it is null there, both load methods send no
     * request and no load callback ever fires.
     */
    private TTAdNative mAdClient;
    private String mCode;
    /**
     * Each load call replaces it; it may be null, because every callback site checks it before
     * use.
     */
    private DialogADListener mListener = null;

    /**
     * Order of events: onADLoaded after the ad view is built, onADPresent at the start of showAD,
     * onADClicked on a creative click, onADClosed on the close button or the back key, and
     * onADError on a failed load, an empty result or a failed image download.
     */
    public interface DialogADListener{
        void onADLoaded(NativeDialogView view);
        void onADPresent(NativeDialogView view);
        void onADClicked(NativeDialogView view);
        void onADClosed(NativeDialogView view);
        void onADError(NativeDialogView view,int code,String info);
    }

    private int width = 0;//弹窗中可以供插入图片的容器的宽度

    /**
     * showAD creates a new one on each call, and addView fills it.
     */
    private FrameLayout frame;//存放dialog的容器
    private LinearLayout rootContanier;//根容器
    private LinearLayout titleContanier;
    private ViewGroup rootLayout;
    private RoundImageView icon;
    private TextView title;
    private AutoAdjustSizeTextView description;


    private AQuery aQuery;

    /**
     * The context must be an Activity, because the cast below throws ClassCastException for any
     * other Context.
     */
    public NativeDialogView(Context context, String appId ,String code ){
        aQuery = new AQuery(context);
        this.mContext = context;
        this.mActivity = (Activity) context;
        this.mCode =code;

        if(mAdClient == null){
            mAdClient = HeadlineAgent.mTTAdNative;
        }
        int screen_w = getScreenWidth(context);
        int screen_h = getScreenHeight(context);
        // The width comes from integer division before the multiply: for a 1080x1920 screen,
        // 1080/10*8 = 864; 1079 gives 107*8 = 856.
        if (screen_w < screen_h) {
            width = screen_w/10*8;
        } else {
            width = screen_h/10*8;
        }
    }

    /**
     * 加载原生广告 注册回调函数
     * */
    class AdListener implements TTAdNative.NativeAdListener {
        //请求广告失败的回调
        @Override
        public void onError(int code, String message) {
            Log.d("HeadlineNativeAgent", "AdListener  onError: " + message);
            if(mListener!=null) {
                mListener.onADError(NativeDialogView.this,0,message);
            }
        }


        @Override
        public void onNativeAdLoad(List<TTNativeAd> ads) {
            Log.d("HeadlineNativeAgent", "AdListener  onNativeAdLoad");
            // A null or empty list is reported as an error; no view is built and mIsReady keeps
            // its old value.
            if (ads == null || ads.isEmpty()) {
                Log.d("HeadlineNativeAgent", "AdListener onNativeAdLoad :on FeedAdLoaded: ad is null! ");
                if(mListener!=null) {
                    mListener.onADError(NativeDialogView.this,0," on FeedAdLoaded: ad is null! ");
                }
                return;
            }
            //获取广告数据
            mAdData = ads.get(0);
            // Only the first ad is used and any others are ignored; this only logs the URL of the
            // first image.
            if (mAdData.getImageList().size()>0) {
                Log.d("HeadlineNativeAgent", "onNativeAdLoad adData.getImgUrl():" + mAdData.getImageList().get(0).getImageUrl());
            }
            // The view is built before mIsReady is set and onADLoaded fires, so a listener that
            // calls showAD from onADLoaded finds rootContanier ready.
            creatAdView();
            mIsReady = true;
            if(mListener!=null){
                mListener.onADLoaded(NativeDialogView.this);
            }
        }

    }

    /**
     * 加载信息流广告 注册回调函数
     * */
    class MessageADListener implements TTAdNative.FeedAdListener {
        @Override
        public void onError(int code, String message) {
            Log.d("HeadlineNativeAgent", "MessageADListener  onError: " + message);
            if(mListener!=null) {
                mListener.onADError(NativeDialogView.this,0,message);
            }
        }


        @Override
        public void onFeedAdLoad(List<TTFeedAd> ads) {
            Log.d("HeadlineNativeAgent", "MessageADListener  onFeedAdLoad");
            // Handles feed ads the same way as AdListener; a TTFeedAd can be stored in mAdData
            // because it is a TTNativeAd subtype.
            if (ads == null || ads.isEmpty()) {
                Log.d("HeadlineNativeAgent", "MessageADListener  onFeedAdLoad :on FeedAdLoaded: ad is null! ");
                if(mListener!=null) {
                    mListener.onADError(NativeDialogView.this,0," on FeedAdLoaded: ad is null! ");
                }
                return;
            }

            //获取广告数据
            mAdData = ads.get(0);
            if (mAdData.getImageList().size()>0) {
                Log.d("HeadlineNativeAgent", "onFeedAdLoad adData.getImgUrl():" + mAdData.getImageList().get(0).getImageUrl());
            }
            creatAdView();
            mIsReady = true;
            if(mListener!=null){
                mListener.onADLoaded(NativeDialogView.this);
            }

        }

    }

    /**
     * 向dialog的容器中添加广告视图和关闭按钮
     * */
    private void addView(){
        Log.d("HeadlineNativeAgent", "addView");

        // showAD must run first, since frame is created there. rootContanier must already be built
        // by creatAdView, which runs from a load callback. If either is missing, this line throws
        // a NullPointerException. A second showAD takes the view out of the earlier dialog's frame.
        if (rootContanier.getParent() != null) {
            ((ViewGroup) rootContanier.getParent()).removeView(rootContanier);
        }
        frame.addView(rootContanier);//最外层是一个FrameLayout容器

        // A new close button is made on each addView, and clicking it runs cancleAD.
        mCloseImgView = new ImageView(mContext);
        // A 25dp square pinned top-right with 3dp margins; since frame is a FrameLayout, it
        // overlaps the corner of the ad column.
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(dpToPx(25),dpToPx(25));
        lp3.gravity =  Gravity.TOP| Gravity.RIGHT;
        lp3.setMargins(0,dpToPx(3),dpToPx(3),0);
        mCloseImgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancleAD();
            }
        });

        // Reads the close icon from the asset bnclose.png. If opening fails, the stack trace is
        // printed; if opening or decoding gives no bitmap, the button is still added and
        // clickable, just without an image.
        AssetManager assetManager = mContext.getResources().getAssets();
        InputStream inputStream = null;
        Bitmap bmp = null;
        try {
            inputStream = assetManager.open("bnclose.png");
            bmp = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(bmp!=null){
            mCloseImgView.setImageBitmap(bmp);
        }
        frame.addView(mCloseImgView,lp3);

        Log.d("HeadlineNativeAgent", "addView end");
    }

    /**
     * 创建广告视图
     * */
    private void creatAdView() {
        // Sizes follow width; with width 864 the title row is 192px high, the icon 172x172 and the
        // description 864x96.
        rootContanier = new LinearLayout(mContext);
        rootContanier.setOrientation(LinearLayout.VERTICAL);
        rootContanier.setGravity(Gravity.CENTER);

        Log.i("HeadlineMessageAgent","with="+width);
        // Integer division runs first: 864/9 = 96, times 2 = 192.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width/9*2);
        lp2.gravity = Gravity.CENTER_VERTICAL;
        //标题icon容器
        titleContanier = new LinearLayout(mContext);
        titleContanier.setLayoutParams(lp2);
        titleContanier.setOrientation(LinearLayout.HORIZONTAL);
        titleContanier.setGravity(Gravity.CENTER_VERTICAL);
        titleContanier.setPadding(dpToPx(8),0,dpToPx(8),0);
        rootContanier.addView(titleContanier);

        //头像
        icon = new RoundImageView(mContext);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(width/5,width/5);
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The icon is loaded through AQuery and added only when the ad has an icon with a URL;
        // otherwise the title starts the row.
        if(mAdData.getIcon()!=null&&mAdData.getIcon().getImageUrl()!=null){
            aQuery.id(icon).image(mAdData.getIcon().getImageUrl(), false, true);
            titleContanier.addView(icon);
        }

        //标题
        title = new TextView(mContext);
        LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, width/9*2);
        lp0.gravity = Gravity.CENTER_VERTICAL;
        title.setLayoutParams(lp0);
        title.setPadding(dpToPx(8),0,0,0);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // getTextSize returns pixels and the size is set in COMPLEX_UNIT_PX, so the default size
        // grows by exactly 4px.
        title.setTextSize(COMPLEX_UNIT_PX,title.getTextSize()+4);
        title.setTextColor(Color.BLACK);
        title.setSingleLine();
        if(mAdData.getTitle()!=null){
            // Titles of 10 or more characters keep their first 9 characters plus "..":
            // "ABCDEFGHIJ" becomes "ABCDEFGHI..".
            if (mAdData.getTitle().length() >= 10) {
                aQuery.id(title).text(mAdData.getTitle().substring(0, 9) + "..");
            } else {
                aQuery.id(title).text(mAdData.getTitle());
            }
            titleContanier.addView(title);
        }

        //描述
        description = new AutoAdjustSizeTextView(mContext);
        // The description spans the full container width with height width/9 and an 8dp bottom
        // margin; it is added only when the ad has a description.
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(width, width/9);
        lp4.gravity =  Gravity.CENTER;
        lp4.setMargins(0,0,0,dpToPx(8));
        description.setLayoutParams(lp4);
        description.setGravity(Gravity.CENTER_VERTICAL);
        description.setTypeface(Typeface.SANS_SERIF);
        description.setSingleLine();
        description.setTextColor(Color.BLACK);
        description.setPadding(dpToPx(8),0,dpToPx(8),0);
        if(mAdData.getDescription()!=null){
            aQuery.id(description).text(mAdData.getDescription());
            rootContanier.addView(description);
        }

        // The image frame is added last, so it sits under the title row and the description.
        creatRootLayout();
        rootContanier.addView(rootLayout);

        // rootContanier is passed as both the clickable and the creative view list; of the
        // interaction callbacks, only onAdCreativeClick is forwarded, as onADClicked.
        List<View> views = new ArrayList<>();
        views.add(rootContanier);
        mAdData.registerViewForInteraction(rootContanier, views, views, new TTNativeAd.AdInteractionListener(){

            @Override
            public void onAdClicked(View view, TTNativeAd ad) {

            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd ad) {
                Log.d("HeadlineNativeAgent", "onAdCreativeClick： ？？");
                if(mListener!=null){
                    mListener.onADClicked(NativeDialogView.this);
                }
            }

            @Override
            public void onAdShow(TTNativeAd ad) {
                // Impressions are only logged and are not passed to the listener.
                Log.d("HeadlineNativeAgent", "onAdShow");
            }
        });

    }

    /**
     * 在广告dialog的rootContanier内创建主视图（图片+角标）的ViewGroup
     * */
    private void creatRootLayout() {
        // The image frame is fixed to the container width; mWebImgView starts with wrap-content
        // height and is resized when its bitmap arrives.
        FrameLayout.LayoutParams rootLayoutParams = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout = new FrameLayout(mContext);
        rootLayout.setLayoutParams(rootLayoutParams);

        //广告大图
        mWebImgView = new ImageView(mContext);
        mWebImgView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mWebImgView.setScaleType(ImageView.ScaleType.FIT_XY);
        rootLayout.addView(mWebImgView);
        // With no image or a null URL nothing is requested, and the image view stays empty while
        // the logos still show.
        if (mAdData.getImageList().size()>0){
            if(mAdData.getImageList().get(0).getImageUrl()!=null){
                // The bitmap arrives through onLoaded or onFail, possibly after the dialog is
                // already visible, and the image area resizes at that point.
                new NormalLoadPictrue().getPicture(mAdData.getImageList().get(0).getImageUrl(), new NormalLoadPictrue.PicLoadListener(){
                    @Override
                    public void onLoaded(Bitmap bitmap) {
                        // A null bitmap hides the image view with GONE so the frame shrinks around
                        // the logos; this branch reports no error.
                        if(bitmap ==null){
                            mWebImgView.setVisibility(View.GONE);
                            return;
                        }
                        float ratio = (float) bitmap.getHeight()/bitmap.getWidth();
                        Log.d("HeadlineNativeAgent", "ratio =" + ratio);
                        Log.d("HeadlineNativeAgent", "bitmap.getHeight =" + bitmap.getHeight());
                        Log.d("HeadlineNativeAgent", "bitmap.getWidth =" + bitmap.getWidth());
                        mWebImgView.setImageBitmap(bitmap);

                        Log.d("HeadlineNativeAgent", "mWebImgView.getLayoutParams().width" + mWebImgView.getLayoutParams().width);
                        Log.d("HeadlineNativeAgent", "mWebImgView.getLayoutParams().height" + mWebImgView.getLayoutParams().height);
                        ViewGroup.LayoutParams lp3 = mWebImgView.getLayoutParams();
                        lp3.width = width;
                        // The ad image is scaled to the container width while its aspect ratio is
                        // kept. For example, a 690x388 bitmap gives a ratio ≈ 0.562, so with width 864
                        // the height is (int)(864*0.562) = 485.
                        lp3.height = (int)(width*ratio);
                        mWebImgView.setLayoutParams(lp3);
                        mWebImgView.setVisibility(View.VISIBLE);
                        Log.d("HeadlineNativeAgent", "mWebImgView.getLayoutParams().width" + mWebImgView.getLayoutParams().width);
                        Log.d("HeadlineNativeAgent", "mWebImgView.getLayoutParams().height" + mWebImgView.getLayoutParams().height);
                    }

                    @Override
                    public void onFail() {
                        // The error code here is 404, while every other error path reports 0.
                        if(mListener!=null) {
                            mListener.onADError(NativeDialogView.this,404,"图片加载失败");
                        }
                    }
                });
            }
        }

        ImageView tt_logo = new ImageView(mContext);
        // The logo is looked up by name in the app package; getIdentifier returns 0 if there is no
        // such drawable.
        int logo = mContext.getResources().getIdentifier("tt_logo", "drawable", mContext.getPackageName());
        tt_logo.setImageResource(logo);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(22),dpToPx(22));

        // The two logos overlay the bottom corners of the image: this one is 22dp at bottom-right,
        // the other is 25x13dp at bottom-left, stretched by FIT_XY.
        lp.gravity = Gravity.BOTTOM| Gravity.RIGHT;
        tt_logo.setLayoutParams(lp);
        rootLayout.addView(tt_logo);

        ImageView guanggao_logo = new ImageView(mContext);
        int guanggao = mContext.getResources().getIdentifier("guanggao_logo", "drawable", mContext.getPackageName());
        guanggao_logo.setImageResource(guanggao);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(dpToPx(25),dpToPx(13));

        lp1.gravity = Gravity.BOTTOM| Gravity.LEFT;
        guanggao_logo.setScaleType(ImageView.ScaleType.FIT_XY);
        guanggao_logo.setLayoutParams(lp1);
        rootLayout.addView(guanggao_logo);
    }



    /**
     * 请求广告数据
     */
    public void loadInProcess(DialogADListener adListener) {
        Log.d("HeadlineNativeAgent", "loadInProcess");
        // The listener is stored before the request, so every callback of this load reports to it;
        // a later load call replaces it.
        this.mListener = adListener;
        if(mAdClient != null) {
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mCode)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(690, 690)
                    .setNativeAdType(2)
                    .build();
            mAdClient.loadNativeAd(adSlot, new AdListener());
        }
        Log.d("HeadlineNativeAgent", "loadInProcess end");
    }

    /**
     * 请求广告数据
     */
    public void loadFeedInProcess(DialogADListener adListener) {
        // Does the same as loadInProcess but asks for a feed ad through MessageADListener, with no
        // native ad type on the slot; the log text is the same as in loadInProcess.
        Log.d("HeadlineNativeAgent", "loadInProcess");
        this.mListener = adListener;
        if(mAdClient != null) {
            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(mCode)
                    .setSupportDeepLink(true)
                    .setImageAcceptedSize(690, 690)
                    .build();
            mAdClient.loadFeedAd(adSlot, new MessageADListener());
        }
        Log.d("HeadlineNativeAgent", "loadInProcess end");
    }

    public void showAD() {
        Log.d("HeadlineNativeAgent", "showAD");

        // onADPresent fires before the dialog is built or shown.
        if(mListener!=null){
            mListener.onADPresent(this);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A fresh frame on each call; addView moves rootContanier into it from any earlier frame.
        frame = new FrameLayout(mContext);//根布局
        frame.setLayoutParams(lp);
        frame.setBackgroundColor(Color.WHITE);

        // The dialog content is width pixels wide and as tall as its children.
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The style comes from the SDK's resources; touching outside does not dismiss the dialog,
        // but the back key cancels it and the cancel listener reports onADClosed.
        mDialog = new Dialog(mContext, R.style.NativeExpressDialog);
        // 点击外部, 不能关闭对话框
        mDialog.setCanceledOnTouchOutside(false);
        // 返回键取消对话框时同样回调onADClosed
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mListener!=null){
                    mListener.onADClosed(NativeDialogView.this);
                }
            }
        });
        Window window = mDialog.getWindow();
        if (window != null) {
            // Removing the window background and using WRAP_CONTENT lets the dialog fit the white
            // frame, centered on screen.
            window.setBackgroundDrawable(null);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            if (windowParams != null) {
                windowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                windowParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                windowParams.gravity = Gravity.CENTER;
            }
            window.setAttributes(windowParams);
            window.setContentView(frame,lp2);
        }
        // The dialog is shown first and filled afterwards, because addView needs the frame that
        // this call created.
        mDialog.show();

        addView();

    }

    /**
     * Run by the close button and open to callers; onADClosed fires even when no dialog exists.
     */
    public void cancleAD(){
        if(mDialog!=null){
            // The cancel listener is taken off first, so onADClosed below is reported once. It is
            // reported even if showAD never created a dialog.
            mDialog.setOnCancelListener(null);
            mDialog.cancel();
        }
        if(mListener!=null){
            mListener.onADClosed(this);
        }
    }

    /**
     * 判断广告是否可用
     * 返回true表示广告可用，false表示不可用
     */
    public boolean isReady() {
        // mIsReady is set once an ad has loaded and its view is built.
        return mIsReady;
    }

    /**
     * Returns the default display width in pixels; the constructor uses it together with
     * getScreenHeight to pick the shorter side.
     */
    public static int getScreenWidth(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * 获取屏幕的高度
     */
    public static int getScreenHeight(Context context) {
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    /**
     * Uses the system display density and rounds to the nearest pixel: at density 3.0, 25dp gives
     * 75px and 8dp gives 24px.
     */
    public static int dpToPx(float n){
        float density = Resources.getSystem().getDisplayMetrics().density;
        return Math.round(n*density);
    }

}
