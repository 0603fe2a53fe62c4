/*
 * Checks the home screen's plan builder against the plans the server delivers at startup. It
 * covers the talk time, data, validity and SMS grids, the summary line, the bottom bar with its
 * price, the network radio buttons, reset and BUY NOW. Each test reaches a synced home screen
 * through startHome, picks cells by grid position, and reads the resulting texts. Every pick is
 * followed by settle, so the lookups it starts can finish before anything is read. Some tests
 * first delete rows from the plan table to create choices that no plan matches.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.utils.AppUtils;

import org.junit.Test;

/** The plan builder on the home screen: grids, summary, bottom bar, network types, reset, BUY NOW. */
public class PlanBuilderTest extends AppTest {

    private HomeActivity home;

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private TextView cell(int gridId, int position) {
        GridView grid = home.findViewById(gridId);
        // Only laid-out children exist, so position must be one of the visible cells. The cell's
        // text view has the id title.
        return grid.getChildAt(position).findViewById(R.id.title);
    }

    private void pick(int gridId, int position) {
        GridView grid = home.findViewById(gridId);
        // performItemClick reaches the grid's click listener with the cell view, position and id;
        // here the id equals the position.
        grid.performItemClick(cell(gridId, position), position, position);
        settle();
    }

    private boolean greyed(int gridId, int position) {
        // A cell counts as greyed when its text uses grey_light, the color the builder gives
        // values that no plan matches.
        return cell(gridId, position).getCurrentTextColor() == context.getColor(R.color.grey_light);
    }

    /** "data | voice | sms" and price on the bottom bar. */
    private String bottomBar() {
        return text(R.id.textView_bundle_details) + " " + text(R.id.textView_bundle_price);
    }

    private String summary() {
        return text(R.id.textView_talktime) + ", " + text(R.id.textView_data) + ", "
                + text(R.id.textView_validity) + ", " + text(R.id.textView_sms);
    }

    @Test
    public void gridsAndBottomBarShowTheDefaultPlan() {
        home = startHome();

        // Five talk time values. Positions count from 0, so data position 3 is 2 GB and validity
        // position 1 is 30.
        assertEquals(5, ((GridView) home.findViewById(R.id.gridView_talktime)).getAdapter().getCount());
        assertEquals("2 GB", cell(R.id.gridView_data, 3).getText().toString());
        assertEquals("30", cell(R.id.gridView_validity, 1).getText().toString());
        assertEquals("100", cell(R.id.gridView_sms, 2).getText().toString());
        assertEquals("200 Mins, 1 GB, 30 Days, 100 SMS", summary());
        // The bottom bar orders data, voice and SMS, unlike the summary, which goes voice, data,
        // validity, SMS.
        assertEquals("1 GB | 200 Mins | 100 SMS Tk 231.54", bottomBar());
        // The savings text arrives later than the price, so the test waits for it.
        waitFor(() -> text(R.id.textView_savings).equals("Save 18%"));
    }

    @Test
    public void pickingAValueChangesThePlan() {
        home = startHome();
        // Data position 3, which is 2 GB, replaces 1 GB, and the price goes from 231.54 to 305.68.
        pick(R.id.gridView_data, 3);

        assertEquals("200 Mins, 2 GB, 30 Days, 100 SMS", summary());
        assertEquals("2 GB | 200 Mins | 100 SMS Tk 305.68", bottomBar());
    }

    @Test
    public void switchingNetworkTypeRequeriesThePlan() {
        home = startHome();
        RadioGroup group = home.findViewById(R.id.RadioGroup_network);
        RadioButton same = (RadioButton) group.getChildAt(1);
        assertEquals("Any Network", ((RadioButton) group.getChildAt(0)).getText().toString());
        assertEquals("Same Network", same.getText().toString());

        // Same Network is the second child; it prices the same choices at 196.60 instead of
        // 231.54.
        same.performClick();
        settle();

        assertEquals("1 GB | 200 Mins | 100 SMS Tk 196.60", bottomBar());
    }

    @Test
    public void sevenDaysGreysMissingValuesAndIgnoresClicksOnThem() {
        home = startHome();
        // Validity position 0 is 7 days.
        pick(R.id.gridView_validity, 0);

        // At 7 days, no plan has talk time position 4 or 2 GB, while 1 GB and 100 SMS remain
        // available.
        assertTrue(greyed(R.id.gridView_talktime, 4));
        assertTrue(greyed(R.id.gridView_data, 3));
        assertFalse(greyed(R.id.gridView_data, 2));
        assertFalse(greyed(R.id.gridView_sms, 2));
        assertEquals("200 Mins, 1 GB, 7 Days, 100 SMS", summary());
        assertEquals("1 GB | 200 Mins | 100 SMS Tk 186.13", bottomBar());

        // Clicks on greyed cells leave the summary unchanged.
        pick(R.id.gridView_talktime, 4);
        pick(R.id.gridView_data, 3);
        assertEquals("200 Mins, 1 GB, 7 Days, 100 SMS", summary());
    }

    @Test
    public void resetRestoresTheInitialSelection() {
        home = startHome();
        pick(R.id.gridView_data, 0);
        pick(R.id.gridView_validity, 0);
        assertNotEquals("200 Mins, 1 GB, 30 Days, 100 SMS", summary());

        home.findViewById(R.id.imageView_reset).performClick();
        settle();

        assertEquals("200 Mins, 1 GB, 30 Days, 100 SMS", summary());
        assertEquals("1 GB | 200 Mins | 100 SMS Tk 231.54", bottomBar());
        // Reset also clears the greying caused by the 7-day pick.
        assertFalse(greyed(R.id.gridView_talktime, 4));
    }

    @Test
    public void aValueWithNoPlanForTheOtherChoicesLeavesBuyNowOff() {
        home = startHome();
        pick(R.id.gridView_validity, 0);
        // Same Network has no 7-day plan with 100 SMS
        ((RadioGroup) home.findViewById(R.id.RadioGroup_network)).getChildAt(1).performClick();
        settle();
        View buy = home.findViewById(R.id.button_buy);
        // No plan matches, so BUY NOW is disabled. It stays disabled through each of the picks
        // below.
        assertFalse(buy.isEnabled());

        pick(R.id.gridView_talktime, 1);
        assertFalse(buy.isEnabled());
        pick(R.id.gridView_data, 1);
        assertFalse(buy.isEnabled());
        pick(R.id.gridView_sms, 2);
        assertFalse(buy.isEnabled());
    }

    @Test
    public void resetTakesTheDefaultsWhenTheInitialDataIsMissing() {
        home = startHome();
        // 30-day plans without 1 GB, and without 25 Mins
        PlanDatabase.getInstance(context).getWritableDatabase()
                .delete("plan", "validity = '30' AND (data = '1024' OR voice = '25')", null);
        home.findViewById(R.id.imageView_reset).performClick();
        settle();

        // With 200 Mins and 1 GB gone from the 30-day plans, reset falls back to 300 Mins and 2
        // GB.
        assertEquals("300 Mins, 2 GB, 30 Days, 100 SMS", summary());
    }

    @Test
    public void buyNowOpensTheDetailsOfTheSelectedPlan() {
        home = startHome();
        pick(R.id.gridView_sms, 1);
        home.findViewById(R.id.button_buy).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("details") != null);

        // SMS position 1 with the other defaults selects plan 80, which reaches the details screen
        // as its id argument.
        assertEquals("80", home.getSupportFragmentManager().findFragmentByTag("details").getArguments().getString("id"));
    }

    @Test
    public void dataSizesShowInMbOrGb() {
        // Sizes below 1024 MB stay in MB. From 1024 up they show in GB, with a decimal only when
        // needed: 1536 / 1024 = 1.5.
        assertEquals("512 MB", AppUtils.formatDataSize(512));
        assertEquals("1023 MB", AppUtils.formatDataSize(1023));
        assertEquals("2 GB", AppUtils.formatDataSize(2048));
        assertEquals("1.5 GB", AppUtils.formatDataSize(1536));
    }
}
