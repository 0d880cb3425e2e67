/*
 * Draws the image clipped to the largest centred circle, whose radius is half the shorter side, so
 * a 100×60 view gets a radius-30 circle and transparent corners.
 */
package com.norneVio.HeadlineUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

/**
 * 圆形图片
 */
public class RoundImageView extends ImageView {
    private final Path mPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Reset on each draw so the circle follows size changes.
        mPath.reset();
        mPath.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
