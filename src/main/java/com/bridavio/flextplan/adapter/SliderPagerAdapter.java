/*
 * Pages of text for a ViewPager, one per comma-separated part of a stored string that is read once
 * in the constructor. Each page view is inflated on demand, added to the container and returned as
 * its own key, which isViewFromObject and destroyItem rely on.
 */
package com.bridavio.flextplan.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bridavio.flextplan.utils.SharedPrefs;
import com.dalnolin.bridavio.R;

public final class SliderPagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;

    String[] texts;

    public SliderPagerAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Splitting "A,B,C" gives three pages. String.split drops trailing empty parts, so "A,B,"
        // gives two.
        texts = SharedPrefs.getString(context, "dalnolin", "success_thanks_text",
                "Thank you for using DalnoLin").split(",");
    }

    @Override
    public int getCount() {
        return this.texts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View view = inflater.inflate(R.layout.pager_item, container, false);

        TextView text = view.findViewById(R.id.slider_text);
        text.setText(this.texts[position]);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires pager_item's root view to be a FrameLayout; otherwise it throws
        // ClassCastException.
        container.removeView((FrameLayout) object);
    }
}
