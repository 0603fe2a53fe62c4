/*
 * A Button that re-centers its left and right compound drawables beside the measured text whenever
 * layout changes size or position. After the normal layout it measures the text with the button's
 * paint. It then shifts each drawable's bounds horizontally so that text and icon sit as one
 * centered group, keeping each drawable's top.
 */
package com.bridavio.flextplan.utils;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class CenteredIconButton extends Button {
    /**
     * Reused on every layout pass. drawableBounds holds the left drawable's bounds first, then the
     * right one's.
     */
    private Rect textBounds = new Rect();
    private Rect drawableBounds = new Rect();
    
    public CenteredIconButton(Context context) {
        this(context, null);
    }
    
    public CenteredIconButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }
    
    public CenteredIconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Skipped when size and position are unchanged.
        if (!changed)
            return;
        
        CharSequence text = getText();
        if (!TextUtils.isEmpty(text)) {
            getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
        } else {
            // Empty text counts as zero width, so a drawable is centered on its own.
            textBounds.setEmpty();
        }
        
        int textBlockWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        
        // index 0 is the left compound drawable, index 2 the right one
        final Drawable[] compoundDrawables = getCompoundDrawables();
        if (compoundDrawables[0] != null) {
            compoundDrawables[0].copyBounds(drawableBounds);
            // Width 300 with padding 20 on each side gives a block of 260. With text 100, drawable
            // 24, a zero padding offset and drawable padding 8, this is (260 - 124 + 0) / 2 - 8 =
            // 60.
            int centerOffset = (textBlockWidth - (textBounds.width() + drawableBounds.width()) + getRightPaddingOffset()) / 2 -
                    getCompoundDrawablePadding();
            drawableBounds.offsetTo(centerOffset, drawableBounds.top);
            compoundDrawables[0].setBounds(drawableBounds);
        }
    
        if (compoundDrawables[2] != null) {
            compoundDrawables[2].copyBounds(drawableBounds);
            // The same numbers give (124 - 260 + 0) / 2 + 8 = -60, a negative offset for the right
            // drawable.
            int centerOffset = (textBounds.width() + drawableBounds.width() - textBlockWidth + getLeftPaddingOffset()) / 2 +
                    getCompoundDrawablePadding();
            drawableBounds.offsetTo(centerOffset, drawableBounds.top);
            compoundDrawables[2].setBounds(drawableBounds);
        }
    }
}
