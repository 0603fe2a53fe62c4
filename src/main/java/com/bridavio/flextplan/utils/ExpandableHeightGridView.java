package com.bridavio.flextplan.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * When expanded, measures the height of all its rows instead of the height its parent offers.
 */
public class ExpandableHeightGridView extends GridView {
    
    boolean expanded = false;
    
    public ExpandableHeightGridView(Context context) {
        super(context);
    }
    
    public ExpandableHeightGridView(Context context,
                                    AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ExpandableHeightGridView(Context context,
                                    AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            
            ViewGroup.LayoutParams params = getLayoutParams();
            // Writes the full height into the layout params. getLayoutParams() is non-null only
            // once the view has been given params, usually by a parent.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    /**
     * Sets whether the grid measures its full content height.
     *
     * @param expand
     */
    public void setExpanded(boolean expand) {
        // Takes effect on the next measure pass; no relayout is requested here.
        this.expanded = expand;
    }
    
    
}
