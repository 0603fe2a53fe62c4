/*
 * Unit checks on three helpers: `AppUtils.extractDigits` reading the position and count of the
 * code from preferences, `CenteredIconButton` placing its icon on relayout, and
 * `SharedPrefs.getStringList` parsing a stored JSON array.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;

import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CenteredIconButton;
import com.bridavio.flextplan.utils.SharedPrefs;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void extractDigitsTakesPositionAndCountFromPrefs() {
        prefs().edit().putInt("opt_position", 6).putInt("opt_no_of_digits", 4).commit();
        // The position is 1-based. "Code " takes five characters, so position 6 starts at index 5,
        // and a count of 4 gives "4821".
        assertEquals("4821", AppUtils.extractDigits("Code 482199", context));

        prefs().edit().putInt("opt_no_of_digits", 6).commit();
        // Only the count changes, so a count of 6 takes the whole six-digit code from the same
        // start.
        assertEquals("482199", AppUtils.extractDigits("Code 482199", context));
    }

    @Test
    public void centeredIconKeepsItsPlaceWhenLaidOutAgain() {
        CenteredIconButton button = new CenteredIconButton(context);
        ColorDrawable icon = new ColorDrawable();
        icon.setBounds(0, 0, 24, 24);
        button.setCompoundDrawables(icon, null, null, null);
        button.setText("Buy");

        // Lays out at width 200, then 300, then 200 again. The icon must end where it was first
        // placed, so each layout sets its offset anew and does not add to the last one.
        button.layout(0, 0, 200, 50);
        int left = icon.getBounds().left;
        button.layout(0, 0, 300, 50);
        button.layout(0, 0, 200, 50);
        assertEquals(left, icon.getBounds().left);
    }

    @Test
    public void stringListReadsJsonArrayAndGivesEmptyListForOtherText() {
        prefs().edit().putString("net_type_labels", "[\"Any Network\",\"Same Network\"]").putString("other", "Any Network").commit();

        assertEquals(Arrays.asList("Any Network", "Same Network"), SharedPrefs.getStringList(context, "dalnolin", "net_type_labels", "[]"));
        // Text that is not a JSON array, such as the plain label stored under `other`, yields an
        // empty list instead of an exception.
        assertEquals(Collections.emptyList(), SharedPrefs.getStringList(context, "dalnolin", "other", "[]"));
    }
}
