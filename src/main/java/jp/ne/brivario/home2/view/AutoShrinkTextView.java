/*
 * Shrinks the view's text until its whole string, measured as one line, fits the measured width.
 * After each measure pass the size starts again from the layout's size and drops one pixel at a
 * time, down to a floor of 6 px.
 */
package jp.ne.brivario.home2.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoShrinkTextView extends TextView {
    private static final float MIN_TEXT_SIZE = 6F;

    // The size from the layout; each fit starts from it, so a shorter text grows back.
    private final float mDefaultTextSize;

    public AutoShrinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultTextSize = getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (getMeasuredWidth() > 0) {
            shrinkTextSize();
        }
    }

    private void shrinkTextSize() {
        // This is the width left for the text after padding and any compound drawables on both
        // sides.
        int maxWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        float textSize = mDefaultTextSize;

        // 指定サイズで文字列がTextView幅に収まるか判定
        while (maxWidth < getTextWidth(textSize)) {
            // For example, a 20 px default with 100 px available steps to 19, 18 and so on until
            // the string measures at most 100 px, or until the 6 px floor is reached.
            textSize--;

            if (textSize <= MIN_TEXT_SIZE) {
                textSize = MIN_TEXT_SIZE;
                break;
            }
        }

        // The size is set in pixels because getTextSize returned the default in pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    private float getTextWidth(float textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);

        return paint.measureText(getText().toString());
    }
}
