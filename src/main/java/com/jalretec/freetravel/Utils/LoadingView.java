/*
 * A VideoView that fills whatever size its parent allows instead of keeping the video's aspect
 * ratio.
 */
package com.jalretec.freetravel.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class LoadingView extends VideoView {
    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize(0, spec) yields the spec's size for EXACTLY or AT_MOST and 0 for
        // UNSPECIFIED, so the video stretches to the given bounds.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
