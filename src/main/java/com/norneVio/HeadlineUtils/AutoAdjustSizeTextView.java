/*
 * Fits text on one line: onMeasure tries smaller and smaller sizes on a copy of the paint, then
 * applies the size that fits before normal measuring.
 */
package com.norneVio.HeadlineUtils;

import android.content.Context;
import android.text.TextPaint;
import android.widget.TextView;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

/**
 * 缩小字号直到文字在一行内放得下
 */
public class AutoAdjustSizeTextView extends TextView {

    public AutoAdjustSizeTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int available = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        // Drops one pixel per step and stops at 1 px, or skips the loop when padding leaves no
        // width.
        while (available > 0 && size > 1 && paint.measureText(getText().toString()) > available) {
            paint.setTextSize(--size);
        }
        // Sets the size only when it changed, since setTextSize asks for layout again.
        if (size != getTextSize()) {
            setTextSize(COMPLEX_UNIT_PX, size);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
