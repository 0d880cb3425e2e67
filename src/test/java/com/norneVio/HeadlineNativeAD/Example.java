/*
 * Drives one ad load from start to finish and prints each listener callback. The ad goes into the
 * shared TTAdSdk manager under the code id "example", the same id the NativeDialogView is built
 * with, which is how the load finds it. onADLoaded calls showAD, so a successful load is displayed
 * at once. After the load call returns, a bounded loop pumps the main looper until the newest
 * dialog has no visible image left empty, so the saved PNG shows the downloaded pictures.
 */
package com.norneVio.HeadlineNativeAD;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.norneVio.ADAgents.HeadlineAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host app's part, under Robolectric: start the agent, load the ad given with -Dad.title, -Dad.description,
 * -Dad.icon and -Dad.image (-Dad.feed=true for the feed call), show it and write the dialog to -Dad.out.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // The fully set-up activity serves both as the agent's context and as the view's host.
        Activity activity = Robolectric.setupActivity(Activity.class);
        HeadlineAgent.init(activity);
        // Without ad.title nothing is put here, so the load finds an ad only if the shared manager
        // already holds one for "example".
        if (System.getProperty("ad.title") != null) {
            TTAdSdk.getAdManager().putAd("example", new TTFeedAd(System.getProperty("ad.title"), System.getProperty("ad.description"),
                    new TTImage(System.getProperty("ad.icon")), Collections.singletonList(new TTImage(System.getProperty("ad.image")))));
        }
        NativeDialogView view = new NativeDialogView(activity, "example-app", "example");
        // Each callback only prints; onADLoaded also calls showAD so that onADPresent can follow.
        NativeDialogView.DialogADListener listener = new NativeDialogView.DialogADListener() {
            public void onADLoaded(NativeDialogView view) {
                System.out.println("onADLoaded");
                view.showAD();
            }
            public void onADPresent(NativeDialogView view) { System.out.println("onADPresent"); }
            public void onADClicked(NativeDialogView view) { System.out.println("onADClicked"); }
            public void onADClosed(NativeDialogView view) { System.out.println("onADClosed"); }
            public void onADError(NativeDialogView view, int code, String info) { System.out.println("onADError " + code + " " + info); }
        };
        // Boolean.getBoolean is true only for the text "true", in any case; any other value, or
        // none, picks the native call.
        if (Boolean.getBoolean("ad.feed")) {
            view.loadFeedInProcess(listener);
        } else {
            view.loadInProcess(listener);
        }
        // The newest dialog Robolectric knows of, or null when none was shown, for example after
        // an error; each later use checks for null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Runs at most 100 rounds of idling the main looper and sleeping 50 ms, about five
        // seconds, while a visible image view still has no drawable.
        for (int i = 0; i < 100 && dialog != null && loading(dialog.getWindow().getDecorView()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle runs anything posted during the final sleep, or everything pending when
        // the loop never ran.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isReady: " + view.isReady());
        if (dialog != null && System.getProperty("ad.out") != null) {
            View decor = dialog.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the quality value 100 is ignored
            // because PNG is lossless.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("ad.out"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("wrote " + System.getProperty("ad.out"));
        }
    }

    /** Whether an image view that shows is still waiting for its image. */
    private static boolean loading(View view) {
        // Depth first, and it returns at the first pending image it finds, so later children are
        // not visited.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (loading(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        // Hidden or gone image views count as done, so an image view that is not shown does not
        // hold up the wait.
        return view instanceof ImageView && view.getVisibility() == View.VISIBLE && ((ImageView) view).getDrawable() == null;
    }
}
