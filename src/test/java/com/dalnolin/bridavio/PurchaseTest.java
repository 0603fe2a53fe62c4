/*
 * Drives the purchase of a plan from the home screen against the test server held in `server`, and
 * checks each outcome the server can cause. `openDetails` stores the home activity and the details
 * fragment's view in fields, and it must run first, because `confirm` and the gift steps read
 * those fields. Each test then presses the same buy button again to confirm and waits for one
 * result. The result is either a success fragment, an alert with a given title, the verification
 * fragment, or a plan table rebuilt from the served plan list.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.fragment.PurchaseVerificationFragment;
import com.bridavio.flextplan.fragment.SuccessFragment;
import com.bridavio.flextplan.verification.BalanceApi;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Buying the default plan (81) for the registered number: CONFIRM, verify_me, purchase_plan. */
public class PurchaseTest extends AppTest {

    /**
     * Set only by `openDetails`, so they are null in a test that has not opened the details yet.
     */
    private HomeActivity home;
    private View details;

    /** Opens the details of the default plan on the given home screen. */
    private void openDetails(HomeActivity activity) {
        home = activity;
        home.findViewById(R.id.button_buy).performClick();
        // The details fragment is added by a later transaction, so it is looked up by tag only
        // after this wait; reading it at once would give null.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("details") != null);
        settle();
        details = home.getSupportFragmentManager().findFragmentByTag("details").getView();
    }

    private void confirm() {
        // The details screen keeps the button id `button_buy`, so a second tap on the same id
        // confirms the purchase rather than opening the details again.
        home.findViewById(R.id.button_buy).performClick();
    }

    private SweetAlertDialog waitForAlert(String title) {
        // The title must match exactly, so an earlier alert with another title, such as a progress
        // or update message, keeps the wait going.
        waitFor(() -> sweetAlert() != null && title.equals(sweetAlert().getTitleText()));
        return sweetAlert();
    }

    @Test
    public void paidPurchaseShowsSuccessAndLowersTheBalance() {
        openDetails(startHome());
        confirm();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("success") instanceof SuccessFragment);

        // The balance is read straight from the server through `BalanceApi` rather than from the
        // screen, so it proves the server itself charged the purchase.
        assertEquals("Tk 68.46", new BalanceApi().fetchBalance(NUMBER, "1").message);
    }

    @Test
    public void lowBalanceOffersTheRechargeLink() throws Exception {
        // Lowers the balance the server starts with, so the same purchase is refused with the
        // Insufficient Balance alert instead of succeeding.
        server.settings().put("starting_balance", "100.00");
        openDetails(startHome());
        confirm();
        waitForAlert("Insufficient Balance!").getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();

        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link's number is in local form, without the country prefix the app stores, and the
        // amount comes from the server's answer.
        assertEquals(server.url() + "/recharge.php?mobile=01711000001&amount=132", view.getDataString());
    }

    @Test
    public void numberUnknownToTheBackendGoesToVerification() {
        // The app believes the number is verified, but the server never registered it, so the
        // purchase is answered as unknown and the app falls back to verification.
        prefs().edit().putBoolean("verify", true).putString("registered_number", NUMBER).commit();
        openDetails(next(launch(null)));
        confirm();

        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("back") instanceof PurchaseVerificationFragment);
    }

    @Test
    public void giftFromAnOldAppShowsThe408Dialog() throws Exception {
        // Raises the served minimum app version for gifting, so a gift from this build is refused
        // with the code-408 dialog.
        server.settings().put("gift_minimum_version", 2);
        openDetails(startHome());
        details.findViewById(R.id.checkBox_gift).performClick();
        ((EditText) details.findViewById(R.id.editText_gift_no)).setText("8801711000002");
        confirm();

        waitForAlert(context.getString(R.string.purchase_validatation_code_408_title));
    }

    @Test
    public void staleSyncHashRefreshesThePlansAndAsksForARefresh() {
        openDetails(startHome());
        // Stores a sync hash that will not match the served one, so the purchase answer tells the
        // app that its plans are out of date.
        prefs().edit().putString("last_sync_hash", "0").commit();
        PlanDatabase plans = PlanDatabase.getInstance(context);
        // Removing plan 180 beforehand lets the later `hasPlan` check show that the refresh wrote
        // the served plans back.
        plans.getWritableDatabase().delete("plan", "id = ?", new String[] {"180"});
        assertFalse(plans.hasPlan("180"));
        confirm();

        waitForAlert("Update Completed!");
        assertTrue(plans.hasPlan("180"));
    }

    @Test
    public void staleSyncHashWithABrokenPlanKeepsTheStoredPlans() throws Exception {
        openDetails(startHome());
        prefs().edit().putString("last_sync_hash", "0").commit();
        // Strips `discount` from the last served plan, so the refresh meets a plan it cannot read
        // and must leave the stored plans in place.
        server.plans().getJSONObject(server.plans().length() - 1).remove("discount");
        confirm();
        // The latest dialog right after confirming is the progress HUD, and its closing marks the
        // end of the purchase request and the refresh.
        Dialog hud = ShadowDialog.getLatestDialog();
        waitFor(() -> !hud.isShowing());

        // Read on another thread: a refresh that left its transaction open would block it
        FutureTask<Boolean> kept = new FutureTask<>(() -> PlanDatabase.getInstance(context).hasPlan("81"));
        new Thread(kept).start();
        // The timeout turns a blocked read into a failure after 10 seconds instead of a test that
        // hangs.
        assertTrue(kept.get(10, TimeUnit.SECONDS));
    }
}
