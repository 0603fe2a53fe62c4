/*
 * A list row that inflates its own layout holding text, a checkbox and a separator. Tapping
 * anywhere on the row's root toggles the checkbox. Callers set the text and choose whether the
 * checkbox and separator show.
 */
package com.bridavio.flextplan.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalnolin.bridavio.R;

public class ExpandedListItemView extends RelativeLayout{

    private RelativeLayout rootLayout;
    private AppCompatCheckBox checkBox;
    private View separator;
    private TextView textView;

    public ExpandedListItemView(Context context) {
        super(context);
        initViews();
    }

    public ExpandedListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ExpandedListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Every constructor calls this method, so the child fields below are assigned once
        // construction ends. The click listener reads checkBox at click time.
        inflate(getContext(), R.layout.expandable_list_item_view, this);
        rootLayout = findViewById(R.id.expandable_list_item_view_root);
        textView = findViewById(R.id.expandable_list_item_view_text);
        checkBox = findViewById(R.id.expandable_list_item_view_checkbox);
        separator = findViewById(R.id.expandable_list_item_view_separator);

        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    public void setText(String text, boolean showExtras){
        textView.setText(text);
        // This only hides views: calling again with true leaves the checkbox and separator hidden.
        if (!showExtras){
            checkBox.setVisibility(GONE);
            separator.setVisibility(GONE);
        }
    }
}
