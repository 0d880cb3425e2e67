/*
 * Downloads a URL on a new thread for each call and decodes it with BitmapFactory. It then posts
 * exactly one listener call to the main looper: onFail on an IOException, otherwise onLoaded,
 * which gets null when the bytes are not an image.
 */
package com.norneVio.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 在子线程下载图片，在主线程回调
 */
public class NormalLoadPictrue {

    public interface PicLoadListener {
        void onLoaded(Bitmap bitmap);//不是图片时bitmap为null
        void onFail();
    }

    public void getPicture(final String url, final PicLoadListener listener) {
        // Bound to the main looper, so callbacks run there whichever thread called getPicture.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap;
                // A malformed URL throws MalformedURLException, an IOException, so it also ends in
                // onFail; try-with-resources closes the stream on both paths.
                try (InputStream inputStream = new URL(url).openStream()) {
                    bitmap = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail();
                        }
                    });
                    // Returning here keeps onLoaded from also firing after a failure.
                    return;
                }
                final Bitmap loaded = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoaded(loaded);
                    }
                });
            }
        }).start();
    }
}
