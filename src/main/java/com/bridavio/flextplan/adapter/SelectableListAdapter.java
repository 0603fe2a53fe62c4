/*
 * Draws a list of string choices, backed by the same list that is passed to ArrayAdapter. getView
 * styles each row in order: first the selected or default look, then the disabled look on top,
 * then the text, optionally formatted as a data size. The two setters replace state and call
 * notifyDataSetChanged, so rows are rebuilt with the new selection or disabled set.
 */
package com.bridavio.flextplan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridavio.flextplan.utils.AppUtils;
import com.dalnolin.bridavio.R;

import java.util.List;

/**
 * List of choices with one position drawn selected. Any positions in disabledPositions are drawn
 * inactive.
 */
public final class SelectableListAdapter extends ArrayAdapter<String> {
    List<String> items;
    int selectedBackground;
    int defaultBackground;
    private LayoutInflater inflater;
    /**
     * A value that matches no position, such as -1, leaves every row in the default look.
     */
    private int selectedPosition = 0;
    private List<Integer> disabledPositions;
    boolean formatAmount = false;
    private boolean enabled = false;
    private int spanCount = 2;

    public void setSelectedPosition(int pos)
    {
        selectedPosition = pos;
        notifyDataSetChanged();
    }

    public void setDisabledPositions(List<Integer> pos) {
        // The list is kept by reference, not copied; null or empty means no row is disabled.
        disabledPositions = pos;
        notifyDataSetChanged();
    }

    public SelectableListAdapter(Context context, List<String> items, int selectedPosition, int selectedBackground, boolean formatAmount)
    {
        super(context, R.layout.listitem,  items);
        this.items = items;
        this.selectedPosition = selectedPosition;
        this.selectedBackground = selectedBackground;
        // The background for unselected rows is fixed here; only the selected row's background
        // comes from the caller.
        this.defaultBackground = R.drawable.uncheck_ring;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.formatAmount = formatAmount;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ItemViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem, parent, false);
            holder = new ItemViewHolder();
            holder.container = convertView.findViewById(R.id.id_layout);
            holder.title = convertView.findViewById(R.id.title);

            Typeface tf = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/ARIAL.TTF");
            holder.title.setTypeface(tf);

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }

        if (selectedPosition == position) {
            holder.title.setTextColor(Color.WHITE);
            holder.container.setBackgroundResource(selectedBackground);
        } else {
            holder.container.setBackgroundResource(defaultBackground);
            holder.title.setTextColor(Color.BLACK);
        }

        // Runs after the selection styling so the disabled look wins. With selectedPosition 2 and
        // disabledPositions [2], row 2 gets grey text and the inactive shape. Duplicates in the
        // list just apply the same style twice.
        if (this.disabledPositions != null && this.disabledPositions.size() > 0) {
            for(int p : this.disabledPositions) {
                if (position == p) {
                    holder.title.setTextColor(getContext().getResources().getColor(R.color.grey_light));
                    holder.container.setBackgroundResource(R.drawable.inactive_circle_shape);
                }
            }
        }

        if (formatAmount) {
            // Each item must then be a decimal integer string, such as "512"; anything else makes
            // Integer.parseInt throw NumberFormatException.
            holder.title.setText(AppUtils.formatDataSize(Integer.parseInt(items.get(position))));
        } else {
            holder.title.setText(items.get(position));
        }
        return convertView;
    }

    static final class ItemViewHolder {
        public TextView title;
        LinearLayout container;
    }
}
