/*
 * Checks the purchase history screen, which combines rows kept in the history table with purchases
 * fetched from the server for a date range. Purchases are made directly through PurchasePlanApi,
 * and rows inserted into the local table act as earlier fetches. The fragment is opened either
 * from the side menu or by a fragment transaction. Rows are read from the RecyclerView's laid-out
 * children, so only rows on screen count. The last test calls the database's range queries with no
 * screen involved.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.fragment.PurchaseHistoryFragment;
import com.bridavio.flextplan.fragment.PurchasePlanDetailsFragment;
import com.bridavio.flextplan.verification.PurchasePlanApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PurchaseHistoryTest extends AppTest {

    private HomeActivity home;

    /** The registered number buys plan 81 at the backend, for itself or as a gift to receiver. */
    private void buyAtBackend(String receiver) {
        // The arguments give the default plan's choices: 1024 MB, 200 Mins on any network, 100
        // SMS, 30 days at 231.54. The gift flag follows whether a receiver is passed, and any
        // status other than 200 fails the test.
        assertEquals(200, new PurchasePlanApi().purchasePlan(NUMBER, null, "1024", "200", "Anynet", "100", "30",
                "231.54", "190.18", receiver != null, receiver, null, null, "1").statusCode);
    }

    /** "yyyy-MM-dd HH:mm:ss" at the start of the day so many days from today. */
    private static String dayStart(int days) {
        // Calendar.add rolls over the month and year, so -6 on the 3rd of a month lands in the
        // previous month.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Locale.US keeps the digits ASCII whatever the device locale is, and the time part is
        // fixed at midnight.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + " 00:00:00";
    }

    /** A row kept on the phone from an earlier fetch. */
    private void keepLocally(String planId, String time, String amount) {
        ContentValues row = new ContentValues();
        row.put("id", planId);
        // Uses the local 11-digit form, in which the list shows numbers.
        row.put("number", "01711000001");
        row.put("purchase_number", "01711000001");
        row.put("purchaseTime", time);
        row.put("price_with_sd_vat", amount);
        // A discount of 5 shows as 5% in the savings column.
        row.put("discount", "5");
        PlanDatabase.getInstance(context).getWritableDatabase().insert("history", null, row);
    }

    private void openHistory() {
        // addToBackStack lets back return from the history to the screen shown before it.
        home.getSupportFragmentManager().beginTransaction()
                .replace(R.id.body, new PurchaseHistoryFragment()).addToBackStack(null).commit();
        settle();
    }

    private RecyclerView list() {
        return home.findViewById(R.id.recyclerView_history);
    }

    /** Each row shown, top down, as "number amount savings" plus " gift" when labelled so. */
    private List<String> rows() {
        // Settles first, so rows bound by pending adapter updates are read too.
        settle();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            // A visible gift label marks a gift row.
            rows.add(text(row, R.id.textView_no) + " " + text(row, R.id.textView_amount) + " "
                    + text(row, R.id.textView_item_savings)
                    + (row.findViewById(R.id.tv_label_gift).getVisibility() == View.VISIBLE ? " gift" : ""));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void menuShowsTheBackendsPurchasesWithGiftLabel() throws Exception {
        // Gives enough balance for the two purchases below.
        server.settings().put("starting_balance", "1000.00");
        home = startHome();
        buyAtBackend(null);
        buyAtBackend("8801711000002");

        ExpandableListView menu = home.findViewById(R.id.listView_menu);
        // Menu position 1 opens the history. The row view comes from the adapter because
        // performItemClick needs one.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        waitFor(() -> list() != null && list().getChildCount() == 2);

        // containsAll is used because the order of the two rows is not asserted; the failure
        // message lists the rows found.
        List<String> rows = rows();
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList(
                "01711000001 231.54 18%", "01711000002 231.54 18% gift")));
    }

    /** A kept row at the start of the default range, and a purchase made today at the backend. */
    private void openHistoryWithLocalRow(String planId) {
        home = startHome();
        buyAtBackend(null);
        keepLocally(planId, dayStart(-6), "100.00");
        openHistory();
    }

    @Test
    public void localRowsShowFirstAndOnlyTheRestIsFetched() {
        openHistoryWithLocalRow("81");
        // A full refetch would have replaced the kept row, which the backend does not know
        waitFor(() -> list().getChildCount() == 2);
        // The kept row comes first, then the purchase fetched today.
        assertEquals(Arrays.asList("01711000001 100.00 5%", "01711000001 231.54 18%"), rows());
    }

    @Test
    public void rowOpensItsPlanUnlessThePlanIsGone() {
        openHistoryWithLocalRow("999");
        waitFor(() -> list().getChildCount() == 2);

        // Plan 999 is not in the plan table, so tapping its row only shows a toast.
        list().getChildAt(0).performClick();
        assertEquals("Plan not exist.", ShadowToast.getTextOfLatestToast());

        // The fetched row is plan 81 and opens its details.
        list().getChildAt(1).performClick();
        settle();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.body);
        assertTrue(shown instanceof PurchasePlanDetailsFragment);
        assertEquals("81", shown.getArguments().getString("id"));
    }

    /** Picks a date so many days from today for one end of the range, through its date picker. */
    private void pick(int endId, int days) {
        home.findViewById(endId).performClick();
        settle();
        // The date picker fragment is tagged datePicker, and its dialog holds the date to apply.
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("datePicker");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date, as a user's tap would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void datePickersChangeTheRange() {
        home = startHome();
        buyAtBackend(null);
        openHistory();
        waitFor(() -> list().getChildCount() == 1);

        // An end 7 days back falls before the range start, 6 days back, so it is refused and the
        // list keeps its row.
        pick(R.id.date_to_content, -7);
        assertEquals("Not valid range", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getChildCount());

        // Ending the range yesterday leaves out today's purchase, so the list empties and the hint
        // shows.
        pick(R.id.date_to_content, -1);
        waitFor(() -> list().getChildCount() == 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.txt_history_no_item_hint).getVisibility());
    }

    @Test
    public void keptRowsAreReadInclusivelyNewestFirst() {
        // These times do not depend on today. Rows 1 and 2 sit exactly on the range ends, and row
        // 4 falls just after the end.
        keepLocally("1", "2024-05-01 00:00:00", "1");
        keepLocally("2", "2024-05-03 23:59:59", "2");
        keepLocally("3", "2024-05-02 12:00:00", "3");
        keepLocally("4", "2024-05-04 00:00:00", "4");
        PlanDatabase db = PlanDatabase.getInstance(context);

        List<String> ids = new ArrayList<>();
        db.getPurchases("2024-05-01 00:00:00", "2024-05-03 23:59:59").forEach(p -> ids.add(p.planId));
        // Both ends are inclusive and rows come newest first: row 2 at the end, 3 in the middle, 1
        // at the start. Row 4, one second past the end, is left out.
        assertEquals(Arrays.asList("2", "3", "1"), ids);
        // Returns the earliest time within the range, and null when no kept row falls in it.
        assertEquals("2024-05-01 00:00:00", db.getMinPurchaseTime("2024-05-01 00:00:00", "2024-05-03 23:59:59"));
        assertNull(db.getMinPurchaseTime("2024-05-05 00:00:00", "2024-05-06 23:59:59"));
    }
}
