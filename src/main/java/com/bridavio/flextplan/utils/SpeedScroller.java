/*
 * A Scroller that multiplies every startScroll duration by scaleFactor.
 */
package com.bridavio.flextplan.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public final class SpeedScroller extends Scroller {
    
    double scaleFactor = 1;
    
    public SpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }
    
    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated: scaleFactor 2 turns 250 into 500, and 0.5 turns 255 into 127.
        super.startScroll(startX, startY, dx, dy, (int) (scaleFactor * duration));
    }
    
}
