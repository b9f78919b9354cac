/*
 * Stand-in for the PhotoView library (com.github.chrisbanes:PhotoView), which no registry here
 * serves. Written from the app's calls only: an ImageView inflated from item_pdf_page, with
 * setMaximumScale and pinch zoom up to that scale.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    private final Matrix mMatrix = new Matrix();
    private ScaleGestureDetector mScaleDetector;
    private ScaleType mBaseScaleType;
    private float mMaxScale = 3f;
    private float mScale = 1f;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBaseScaleType = getScaleType();
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The layout's scale type is scale 1; zooming continues from its matrix.
                if (getScaleType() != ScaleType.MATRIX) {
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                float target = Math.max(1f, Math.min(mScale * detector.getScaleFactor(), mMaxScale));
                float factor = target / mScale;
                mScale = target;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                if (mScale <= 1f) {
                    resetZoom();
                } else {
                    setImageMatrix(mMatrix);
                }
                return true;
            }
        });
    }

    /**
     * 拡大の最大倍率を設定する (1 = the layout's fit).
     */
    public void setMaximumScale(float maximumScale) {
        // Unchecked here, whereas PhotoView throws IllegalArgumentException unless the maximum
        // exceeds its medium scale.
        mMaxScale = maximumScale;
        if (mScale > maximumScale) {
            resetZoom();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called from ImageView's constructor too, before the fields are set.
        if (mBaseScaleType != null) {
            resetZoom();
        }
    }

    /**
     * Only pinch is read, whereas PhotoView also pans a zoomed image by dragging and zooms on
     * double tap; here those gestures do nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        return true;
    }

    private void resetZoom() {
        mScale = 1f;
        setScaleType(mBaseScaleType);
    }
}
