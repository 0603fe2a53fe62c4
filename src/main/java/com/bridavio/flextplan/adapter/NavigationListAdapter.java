/*
 * Builds the rows of a two-level navigation drawer list: group rows come from a list of titles,
 * and child rows come from a map keyed by those same titles. Each row view is inflated once, and
 * its subviews are cached in a holder stored as the view's tag, so reuse only rebinds text, icon
 * and colors. Icons are picked by position from two fixed arrays, so a position indexes both the
 * data and the icon tables. The public selectedGroup field decides which group is tinted, and it
 * is read on every bind, so a new value shows when the list redraws.
 */
package com.bridavio.flextplan.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridavio.flextplan.utils.AppUtils;
import com.dalnolin.bridavio.R;

import de.madcyph3r.materialnavigationdrawer.ripple.MaterialRippleLayout;

import java.util.HashMap;
import java.util.List;

public final class NavigationListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<String> groups;
    private HashMap<String, List<String>> childrenMap;
    /**
     * Child highlighting needs this to equal the child position while selectedGroup is 3; -1
     * matches no position.
     */
    private int selectedChild = -1;
    /**
     * Position of the highlighted group; 0 highlights the first group until a caller changes it.
     */
    public int selectedGroup = 0;
    /**
     * Indexed by group position, so there can be no more than six groups.
     */
    private Integer[] groupIcons = new Integer[]{
            R.drawable.make_plan,
            R.drawable.purchase_history,
            R.drawable.internet_balance,
            R.drawable.share_icon,
            R.drawable.t_c,
            R.drawable.ic_taka
        };
    /**
     * Indexed by child position, so no group may have more than two children.
     */
    private Integer[] childIcons = new Integer[]{
            R.drawable.gp_gp,
            R.drawable.any_network,
    };

    public NavigationListAdapter(Context context, List<String> groups,
        HashMap<String, List<String>> childrenMap) {
        this.context = context;
        this.groups = groups;
        this.childrenMap = childrenMap;
    }

    /**
     * Ids are plain positions (see getGroupId and getChildId), so they do not follow items if the
     * lists change.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
        View convertView, ViewGroup parent) {

        String groupName = (String) getGroup(groupPosition);
        GroupViewHolder gHolder = null;

        // Only a fresh view is inflated and styled; a recycled view already carries its holder,
        // font and hidden arrow.
        if (convertView == null) {
            gHolder = new GroupViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.layout_material_section_icon, null);

            gHolder.title = convertView.findViewById(R.id.section_text);
            gHolder.icon = convertView.findViewById(R.id.section_icon);
            gHolder.ripple = (MaterialRippleLayout) convertView
                .findViewById(R.id.section_ripple);

            /**
             * Set font
             */
            Typeface tf = Typeface.createFromAsset(parent.getContext()
                .getAssets(), "fonts/ARIAL.TTF");
            gHolder.title.setTypeface(tf);

            gHolder.arrow = convertView.findViewById(R.id.imageView_arrow);
            // The arrow is hidden on every new group row, so expansion state is never drawn.
            gHolder.arrow.setVisibility(View.INVISIBLE);

            convertView.setTag(gHolder);
        } else {
            gHolder = (GroupViewHolder) convertView.getTag();
        }

        gHolder.title.setText(groupName);
        gHolder.icon.setImageResource(groupIcons[groupPosition]);


        // Both branches set the text color, icon filter and background, because a recycled view
        // keeps whatever the previous group left on it. "#20000000" is black with alpha 0x20, a
        // faint dark tint behind the selected row.
        if (groupPosition == selectedGroup) {
            int selectedColor = Color.parseColor("#20000000");
            gHolder.ripple.setBackgroundColor(selectedColor);
            gHolder.title.setTextColor(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_selected));
            gHolder.icon.setColorFilter(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_selected));
        } else {
            gHolder.title.setTextColor(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_unselected));
            gHolder.icon.setColorFilter(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_unselected));
            gHolder.ripple.setBackgroundColor(Color.TRANSPARENT); // no ripple
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent) {

        String childTitle = (String) getChild(groupPosition, childPosition);

        ChildViewHolder cHolder = null;

        if (convertView == null) {
            cHolder = new ChildViewHolder();

            LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.child_view, null);

            cHolder.title = convertView.findViewById(R.id.textView_child);
            cHolder.ripple = (MaterialRippleLayout) convertView
                .findViewById(R.id.child_section_ripple);
            cHolder.icon = (ImageView) convertView
                .findViewById(R.id.section_child_icon);

            /**
             * Set font
             */
            Typeface tf = Typeface.createFromAsset(context.getAssets(),
                "fonts/ARIAL.TTF");
            cHolder.title.setTypeface(tf);
            convertView.setTag(cHolder);

        } else {
            cHolder = (ChildViewHolder) convertView.getTag();
        }

        cHolder.title.setText(childTitle);
        if(childPosition >= 0) {
            cHolder.icon.setImageResource(childIcons[childPosition]);
        }

        // A child is drawn selected only inside group 3, and only when its position equals
        // selectedChild; every other child gets the unselected colors and a transparent
        // background.
        if (childPosition == selectedChild && selectedGroup == 3) {
            cHolder.icon.setColorFilter(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_selected));
            cHolder.ripple.setBackgroundColor(Color.parseColor("#20000000"));
            cHolder.title.setTextColor(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_selected));
        } else {
            cHolder.title.setTextColor(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_unselected));
            cHolder.ripple.setBackgroundColor(Color.TRANSPARENT);
            cHolder.icon.setColorFilter(AppUtils.getColorCompat(parent.getContext(), R.color.menu_item_unselected));
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Looks up the child list by the group's title, so every group title must be a key in
     * childrenMap, and two groups with the same title share one list.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenMap.get(groups.get(groupPosition)).get(childPosition);
    }

    /**
     * Child ids restart at 0 in each group, so the same id appears under different groups.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Called for each group during layout, so a title without a map entry fails here on a null
        // list.
        return childrenMap.get(groups.get(groupPosition)).size();
    }

    /**
     * Cached subviews of one group row, kept in the row's tag so that reuse skips findViewById.
     */
    static final class GroupViewHolder {
        public TextView title;
        public ImageView icon;
        ImageView arrow;
        public MaterialRippleLayout ripple;
    }

    static final class ChildViewHolder {
        TextView title;
        public ImageView icon;
        public MaterialRippleLayout ripple;
    }
}
