/*
 * Builds an ExpandedListItemView on its own. It checks that setText shows the text, that taps on
 * the root row toggle the checkbox, and that passing false hides both the checkbox and the
 * separator.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bridavio.flextplan.utils.ExpandedListItemView;

import org.junit.Test;

public class ExpandedListItemViewTest extends AppTest {

    @Test
    public void showsTextTapTogglesBoxAndExtrasCanBeHidden() {
        ExpandedListItemView item = new ExpandedListItemView(context);
        CheckBox box = item.findViewById(R.id.expandable_list_item_view_checkbox);
        View row = item.findViewById(R.id.expandable_list_item_view_root);
        // true keeps the checkbox and separator visible; the second setText below passes false.
        item.setText("1 GB", true);

        assertEquals("1 GB", ((TextView) item.findViewById(R.id.expandable_list_item_view_text)).getText().toString());
        row.performClick();
        assertTrue(box.isChecked());
        row.performClick();
        assertFalse(box.isChecked());

        item.setText("2 GB", false);
        assertEquals(View.GONE, box.getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.expandable_list_item_view_separator).getVisibility());
    }
}
