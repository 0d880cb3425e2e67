/*
 * Tests the ad dialog and the two helper views under Robolectric. Before each test a loopback HTTP
 * server starts on a free port and serves a 40×40 blue PNG icon, a 690×388 blue PNG image and a
 * body that is not an image. Each test then puts an ad under a code id in the shared TTAdSdk
 * manager, loads it, and records listener callbacks as strings in calls, in order. Images arrive
 * from other threads through the main looper, so await alternates idling the looper and sleeping
 * until a condition holds. awaitShown and bigImage find views by child index, which fixes the
 * layout the dialog is expected to have.
 */
package com.norneVio.HeadlineNativeAD;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.norneVio.ADAgents.HeadlineAgent;
import com.norneVio.HeadlineUtils.AutoAdjustSizeTextView;
import com.norneVio.HeadlineUtils.RoundImageView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeDialogViewTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * onADLoaded calls showAD, so a good load is expected to log "loaded" followed by "present".
     */
    private final NativeDialogView.DialogADListener listener = new NativeDialogView.DialogADListener() {
        public void onADLoaded(NativeDialogView view) {
            calls.add("loaded");
            view.showAD();
        }
        public void onADPresent(NativeDialogView view) { calls.add("present"); }
        public void onADClicked(NativeDialogView view) { calls.add("clicked"); }
        public void onADClosed(NativeDialogView view) { calls.add("closed"); }
        public void onADError(NativeDialogView view, int code, String info) { calls.add("error " + code + " " + info); }
    };
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port and backlog 0 uses the system default; url reads
        // the real port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/icon.png", png(40, 40));
        serve("/image.png", png(690, 388));
        // Served with status 200, so the download succeeds but cannot be decoded as an image.
        serve("/text.png", "no image".getBytes());
        server.start();
        activity = Robolectric.setupActivity(Activity.class);
        // Runs after the activity exists because init takes it as context, and each test gets a
        // fresh client.
        HeadlineAgent.init(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void nativeAdIsShownWithItsParts() {
        NativeDialogView view = newAd("code", "0123456789AB", "/image.png");
        // Not ready before loading but ready right after loadInProcess returns, since the manager
        // answers synchronously.
        assertFalse(view.isReady());
        view.loadInProcess(listener);
        assertTrue(view.isReady());
        ViewGroup frame = awaitShown();
        assertEquals(List.of("loaded", "present"), calls);
        // Expected tree: frame child 0 is the ad root and child 1 the close button; root child 0
        // is the header (icon, then title), child 1 the description, child 2 the body (big image,
        // then two more image views).
        ViewGroup root = (ViewGroup) frame.getChildAt(0);
        ViewGroup header = (ViewGroup) root.getChildAt(0);
        // The icon is downloaded separately from the big image, so the test also waits for it
        // before checking the drawables.
        await(() -> ((ImageView) header.getChildAt(0)).getDrawable() != null);
        ViewGroup body = (ViewGroup) root.getChildAt(2);
        // The 12-character title is expected as its first nine characters followed by "..", while
        // "short" in feedAdIsShown stays whole.
        assertEquals("012345678..", ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("desc", ((TextView) root.getChildAt(1)).getText().toString());
        ImageView image = (ImageView) body.getChildAt(0);
        assertEquals(256, image.getLayoutParams().width);
        // Height keeps the image's aspect: 256 × 388 / 690 = 143.95, cast down to 143.
        assertEquals((int) (256 * (388f / 690f)), image.getLayoutParams().height);
        for (View v : new View[]{header.getChildAt(0), image, body.getChildAt(1), body.getChildAt(2), frame.getChildAt(1)}) {
            assertNotNull(((ImageView) v).getDrawable());
        }
    }

    @Test
    public void feedAdIsShown() {
        NativeDialogView view = newAd("feed", "short", "/image.png");
        view.loadFeedInProcess(listener);
        assertTrue(view.isReady());
        ViewGroup frame = awaitShown();
        assertEquals("short", ((TextView) ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void adsWithNoImageStillLoad() {
        // A null icon and an empty image list must still give loaded and present on both load
        // paths.
        TTAdSdk.getAdManager().putAd("noImage", new TTFeedAd("title", "desc", null, Collections.emptyList()));
        new NativeDialogView(activity, "app", "noImage").loadInProcess(listener);
        new NativeDialogView(activity, "app", "noImage").loadFeedInProcess(listener);
        assertEquals(List.of("loaded", "present", "loaded", "present"), calls);
    }

    @Test
    public void codeWithNoAdGivesError() {
        new NativeDialogView(activity, "app", "none").loadInProcess(listener);
        assertEquals(1, calls.size());
        // The manager reports -1 for an unknown code, but the listener is expected to get code 0.
        assertTrue(calls.get(0).startsWith("error 0 "));
    }

    @Test
    public void imageOutcomes() {
        newAd("missing", "title", "/missing.png").loadInProcess(listener);
        // Three entries are needed because loaded and present come first and the image error is
        // third; the unknown path gets a 404 from the server.
        await(() -> calls.size() > 2);
        assertEquals("error 404 图片加载失败", calls.get(2));

        calls.clear();
        newAd("text", "title", "/text.png").loadInProcess(listener);
        ViewGroup frame = awaitShown();
        // An undecodable image hides the big image view and adds no error callback.
        await(() -> bigImage(frame).getVisibility() == View.GONE);
        assertEquals(List.of("loaded", "present"), calls);
    }

    @Test
    public void clickAndClose() {
        newAd("click", "title", "/image.png").loadInProcess(listener);
        ViewGroup frame = awaitShown();
        // A tap on the ad root logs clicked, and a tap on frame child 1 closes the dialog; the
        // idle lets the dismissal finish.
        frame.getChildAt(0).performClick();
        frame.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("loaded", "present", "clicked", "closed"), calls);

        calls.clear();
        newAd("back", "title", "/image.png").loadInProcess(listener);
        awaitShown();
        // Back also closes with closed, but without clicked.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("loaded", "present", "closed"), calls);
    }

    @Test
    public void dialogWidthIsEightTenthsOfShorterSide() {
        // Both qualifier sets have the same shorter side, 325dp, once as width and once as height,
        // so portrait and landscape must give the same dialog width; the activity is rebuilt after
        // each change so it uses the new qualifiers.
        for (String qualifiers : new String[]{"w325dp-h470dp-port", "w470dp-h325dp-land"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            activity = Robolectric.setupActivity(Activity.class);
            newAd("width", "title", "/image.png").loadInProcess(listener);
            assertEquals(256, awaitShown().getLayoutParams().width);
        }
        RuntimeEnvironment.setQualifiers("xhdpi");
        // At xhdpi the density is 2, so 1.3dp is 2.6 px, and the expected 3 means rounding rather
        // than truncation, which would give 2.
        assertEquals(3, NativeDialogView.dpToPx(1.3f));
    }

    @Test
    public void autoAdjustSizeTextViewShrinksUntilItFits() {
        AutoAdjustSizeTextView text = new AutoAdjustSizeTextView(activity);
        text.setLayoutParams(new ViewGroup.LayoutParams(200, 40));
        text.setText("short");
        float size = text.getTextSize();
        text.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(40, EXACTLY));
        // A delta of 0 means text that already fits keeps exactly its size.
        assertEquals(size, text.getTextSize(), 0);
        text.setText("a description far too long to fit on one line of this view");
        text.measure(makeMeasureSpec(200, EXACTLY), makeMeasureSpec(40, EXACTLY));
        assertTrue(text.getTextSize() < size);
        // Checks the end result of the shrink loop: the text now fits in the 200 px width.
        assertTrue(text.getPaint().measureText(text.getText().toString()) <= 200);
    }

    @Test
    public void roundImageViewClearsCorners() {
        RoundImageView icon = new RoundImageView(activity);
        Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        icon.setImageBitmap(image);
        icon.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
        icon.layout(0, 0, 100, 100);
        Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        icon.draw(new android.graphics.Canvas(drawn));
        // Point (2,2) lies about 68 px from the centre (50,50), outside the radius-50 circle, so
        // it stays transparent, while the centre keeps the red image.
        assertEquals(Color.TRANSPARENT, drawn.getPixel(2, 2));
        assertEquals(Color.RED, drawn.getPixel(50, 50));
    }

    /**
     * Reusing a code id replaces the earlier ad, since the manager keeps one ad for each id.
     */
    private NativeDialogView newAd(String code, String title, String imagePath) {
        TTAdSdk.getAdManager().putAd(code, new TTFeedAd(title, "desc", new TTImage(url("/icon.png")),
                Collections.singletonList(new TTImage(url(imagePath)))));
        return new NativeDialogView(activity, "app", code);
    }

    private ViewGroup awaitShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Either end state of the image load counts: a drawable arrived, or the view was hidden.
        await(() -> bigImage(frame).getDrawable() != null || bigImage(frame).getVisibility() == View.GONE);
        return frame;
    }

    private static ImageView bigImage(ViewGroup frame) {
        return (ImageView) ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(2)).getChildAt(0);
    }

    private void await(BooleanSupplier done) {
        // At most 250 rounds of 20 ms, about five seconds; the final assert fails the test on
        // timeout instead of letting it go on.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private void serve(String path, byte[] body) {
        // Runs on a server thread; each request gets status 200 with the exact body length, and
        // close ends the exchange.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] png(int width, int height) {
        // Encodes a solid blue bitmap to PNG bytes so the server can serve real images of a known
        // size.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
