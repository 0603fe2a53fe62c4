/*
 * A LinearLayout that guesses whether the soft keyboard is open by comparing each proposed height
 * with its current height. It clears that flag when Back arrives before the input method handles
 * it. The flag lives only in this view, and the setter only stores a listener reference.
 */
package com.bridavio.flextplan.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class SoftKeyboardHandledLinearLayout extends LinearLayout {
    
    private boolean keyboardShown;
    
    private OnSoftKeyboardVisibilityChangeListener visibilityListener;
    
    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }
    
    public SoftKeyboardHandledLinearLayout(Context context,
                                           AttributeSet attrs) {
        super(context, attrs);
    }
    
    @SuppressLint("NewApi")
    public SoftKeyboardHandledLinearLayout(Context context,
                                           AttributeSet attrs,
                                           int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // This runs before the input method sees the key, so a Back press that would close the
        // keyboard resets the flag first. The event is still passed on.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && keyboardShown)
            keyboardShown = false;
        return super.dispatchKeyEventPreIme(event);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // getHeight is the height from the last layout and is 0 before the first one, so the first
        // pass never sets the flag.
        int actualHeight = getHeight();
        
        // the layout shrinks below its current height while the soft keyboard is shown
        if (actualHeight > proposedHeight) {
            if (!keyboardShown) {
                keyboardShown = true;
            }
        } else {
            if (keyboardShown) {
                keyboardShown = false;
            }
        }
        
        // The flag plays no part in measuring, because the specs are passed on unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public void setOnSoftKeyboardVisibilityChangeListener(OnSoftKeyboardVisibilityChangeListener listener) {
        visibilityListener = listener;
    }
    
    public interface OnSoftKeyboardVisibilityChangeListener {
    }
}
