// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib, not served by any registry): a
// layer over the activity's content holding the menu layout at the left; toggle() shows or hides it.
// The dimmed area right of the menu is the behind offset; tapping it hides the menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout
{
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private int touchModeAbove;
    private int shadowWidth;
    private int shadowDrawableRes;
    private int behindOffset;

    public SlidingMenu(Activity activity) {
        super(activity);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    /**
     * The mode is only stored and nothing reads it, so no swipe opens the menu, unlike
     * SlidingMenu, where TOUCHMODE_FULLSCREEN lets a swipe anywhere open it.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** The menu's shadow, given as its elevation. */
    public void setShadowWidthRes(int res) {
        shadowWidth = getResources().getDimensionPixelSize(res);
    }

    public void setShadowDrawable(int res) {
        shadowDrawableRes = res;
    }

    /** The width of content left visible beside the open menu. */
    public void setBehindOffsetRes(int res) {
        behindOffset = getResources().getDimensionPixelSize(res);
    }

    /** How much the visible content is dimmed while the menu is open. */
    public void setFadeDegree(float degree) {
        setBackgroundColor(Color.argb((int) (255 * degree), 0, 0, 0));
    }

    /** Puts the menu layer over the activity's content. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutRes) {
        View menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        menu.setClickable(true);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.rightMargin = behindOffset;
        menu.setElevation(shadowWidth);
        addView(menu, params);
    }

    /**
     * Shows or hides the menu at once with no slide animation, unlike SlidingMenu, which animates
     * it.
     */
    public void toggle() {
        setVisibility(isMenuShowing() ? GONE : VISIBLE);
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }
}
