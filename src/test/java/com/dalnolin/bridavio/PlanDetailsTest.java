/*
 * Opens the details screen for the default plan from a synced home screen. It checks the four
 * expandable headers, the value picker inside a list, the offer checkbox and the gift fields. The
 * details field holds the fragment's root view, set by openDetails, and the helpers read views
 * under it by id or by child position. One test rewrites the stored plan's type before opening the
 * details, to see the talk time label follow it.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bridavio.flextplan.database.PlanDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The plan details screen: its four expandable lists, the savings offer box and the gift box. */
public class PlanDetailsTest extends AppTest {

    /**
     * The details fragment's root view; it is null until openDetails runs.
     */
    private View details;

    /** A registered user opens the app and taps BUY NOW on the default plan (81). */
    private HomeActivity openDetails(HomeActivity home) {
        home.findViewById(R.id.button_buy).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("details") != null);
        settle();
        details = home.getSupportFragmentManager().findFragmentByTag("details").getView();
        return home;
    }

    /** An ExpandableView's header row: icon, title, value. */
    private String header(int id) {
        // Relies on child order: child 0 of an expandable view is its header row, and in that row
        // child 1 is the title and child 2 the value.
        ViewGroup row = (ViewGroup) ((ViewGroup) details.findViewById(id)).getChildAt(0);
        return ((TextView) row.getChildAt(1)).getText() + ": " + ((TextView) row.getChildAt(2)).getText();
    }

    private String text(int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void listsShowThePlanAndATappedValueReloadsIt() {
        openDetails(startHome());
        assertEquals("Internet: 1 GB", header(R.id.internet_expandable_view));
        assertEquals("Talk Time [Any Network]: 200 Mins", header(R.id.talktime_expandable_view));
        assertEquals("SMS: 100 SMS", header(R.id.sms_expandable_view));
        assertEquals("Validity: 30 Days", header(R.id.valid_expandable_view));

        ViewGroup internet = details.findViewById(R.id.internet_expandable_view);
        // Tapping the header expands the list, which is child 1. Position 3 of the data list is 2
        // GB, as in the builder grid.
        internet.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, internet.getChildAt(1).getVisibility());
        ((ViewGroup) internet.findViewById(R.id.hlv_data)).getChildAt(3).performClick();
        settle();

        // Choosing a value collapses the list and reloads the plan: 2 GB at Tk 305.68 with 20%
        // savings.
        assertEquals(View.GONE, internet.getChildAt(1).getVisibility());
        assertEquals("Internet: 2 GB", header(R.id.internet_expandable_view));
        assertEquals("20%", text(R.id.textView_savings_amount));
        assertEquals("Tk 305.68", text(R.id.textView_total_amount));
    }

    @Test
    public void anOffNetworkPlanShowsItsTalkTimeNetwork() {
        HomeActivity home = startHome();
        // The row is changed after the sync but before the details load, so the screen reads the
        // altered row.
        PlanDatabase.getInstance(context).getWritableDatabase().execSQL("UPDATE plan SET type = 'Offnet' WHERE id = '81'");
        openDetails(home);

        assertEquals("Talk Time [Off Network]: 200 Mins", header(R.id.talktime_expandable_view));
    }

    @Test
    public void savingsOfferSwitchesToTheOfferedPlanAndBack() {
        openDetails(startHome());
        CheckBox offer = details.findViewById(R.id.checkBox_plan_offer);
        assertEquals(View.VISIBLE, details.findViewById(R.id.checkBox_content).getVisibility());
        // trim ignores spaces before and after the label text.
        assertEquals("Buy 2 GB and Save 20%", offer.getText().toString().trim());

        // Checking the offer switches to the 2 GB plan, and unchecking it goes back to 1 GB at
        // 231.54.
        offer.performClick();
        assertEquals("Internet: 2 GB", header(R.id.internet_expandable_view));
        assertEquals("Tk 305.68", text(R.id.textView_total_amount));

        offer.performClick();
        assertEquals("Internet: 1 GB", header(R.id.internet_expandable_view));
        assertEquals("Tk 231.54", text(R.id.textView_total_amount));
    }

    @Test
    public void giftBoxShowsTheGiftFieldAndChecksTheNumber() {
        HomeActivity home = openDetails(startHome());
        CheckBox gift = details.findViewById(R.id.checkBox_gift);
        EditText giftNumber = details.findViewById(R.id.editText_gift_no);
        View confirm = home.findViewById(R.id.button_buy);
        assertEquals(View.VISIBLE, gift.getVisibility());

        gift.performClick();
        assertEquals(View.VISIBLE, giftNumber.getVisibility());
        assertTrue(giftNumber.isEnabled());

        // A five-digit number is refused with an error set on the field.
        giftNumber.setText("88017");
        confirm.performClick();
        assertEquals("Enter correct number", String.valueOf(giftNumber.getError()));

        // The registered number itself is refused with a toast, not with a field error.
        giftNumber.setText(NUMBER);
        confirm.performClick();
        assertEquals(context.getString(R.string.str_msg_gift_sender_receiver_same_number_error), ShadowToast.getTextOfLatestToast());

        // Unchecking hides the field as INVISIBLE, which keeps its space, and disables it.
        gift.performClick();
        assertEquals(View.INVISIBLE, giftNumber.getVisibility());
        assertFalse(giftNumber.isEnabled());
    }
}
