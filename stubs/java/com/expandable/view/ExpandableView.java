// Stand-in for ExpandableView (com.expandable.view, not served by any registry): a header row with
// an icon, a title and a value, above a content view that the header opens and closes.
package com.expandable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ExpandableView extends LinearLayout
{
    private final ImageView icon;
    private final TextView title;
    private final TextView value;
    private final FrameLayout content;

    public ExpandableView(Context context) {
        this(context, null);
    }

    public ExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(pad, pad, pad, pad);
        icon = new ImageView(context);
        title = new TextView(context);
        value = new TextView(context);
        title.setPadding(pad, 0, pad, 0);
        header.addView(icon);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(value);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                content.setVisibility(content.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });

        content = new FrameLayout(context);
        content.setVisibility(GONE);
        addView(header, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** Sets the header: icon, title and value. */
    public void fillData(int iconRes, String titleText, String valueText) {
        icon.setImageResource(iconRes);
        title.setText(titleText);
        value.setText(valueText);
    }

    /** Sets the content view. */
    public void addContentView(View view) {
        content.removeAllViews();
        content.addView(view);
    }

    /** Closes the content. */
    public void collapse() {
        content.setVisibility(GONE);
    }
}
