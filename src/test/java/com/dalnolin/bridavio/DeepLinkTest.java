/*
 * Checks where the home screen lands when the app is opened with a link, given either as intent
 * extras or as query parameters on the launch data URI. Each case registers, launches the splash
 * with the link, takes the activity it starts, and inspects the fragment in R.id.body. One case
 * pauses between the splash's sync and the start of the home screen, alters the stored plans and
 * the server's plan list, and checks that a failing second sync leaves the earlier data in place.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.fragment.PlanRechargeFragment;
import com.bridavio.flextplan.fragment.PurchaseHistoryFragment;
import com.bridavio.flextplan.fragment.PurchasePlanDetailsFragment;
import com.bridavio.flextplan.fragment.PurchasePlanFragment;
import com.bridavio.flextplan.utils.ApiUrls;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Launches that carry a link: extras (notifications) and dynamic links (the launch's data URI). */
public class DeepLinkTest extends AppTest {

    /** A registered user opens the app by the link; the home screen it reaches, settled. */
    private HomeActivity open(Intent link) {
        register();
        HomeActivity home = next(launch(link));
        settle();
        return home;
    }

    private static Fragment body(HomeActivity home) {
        // Returns the fragment currently in the body container, whatever tag it was added with.
        return home.getSupportFragmentManager().findFragmentById(R.id.body);
    }

    private static Intent dynamicLink(String query) {
        // The query is appended as given, so an empty value such as ref= stays in the URI just as
        // written.
        return new Intent().setData(Uri.parse("https://app.example/?" + query));
    }

    @Test
    public void purchaseHistoryExtraOpensTheHistory() {
        HomeActivity home = open(new Intent().putExtra("link_type", "purchase_history"));

        assertTrue(body(home) instanceof PurchaseHistoryFragment);
        // After the launch the flag is true, meaning the extras count as handled once the history
        // has opened.
        assertTrue(ApiUrls.launchExtrasHandled);
    }

    @Test
    public void detailsExtraOpensThatPlanWithTheGiftBoxChecked() {
        HomeActivity home = open(new Intent().putExtra("link_type", "details").putExtra("plan_id", "84")
                .putExtra("gift", "1"));

        Fragment details = home.getSupportFragmentManager().findFragmentByTag("details");
        // The tagged fragment must also be the one shown in the body, not merely added.
        assertTrue(details instanceof PurchasePlanDetailsFragment && details == body(home));
        assertEquals("84", details.getArguments().getString("id"));
        // gift=1 in the extras reaches the details screen as a checked gift box.
        assertTrue(((CheckBox) details.getView().findViewById(R.id.checkBox_gift)).isChecked());
    }

    @Test
    public void dynamicRechargeLinkOpensTheRechargePageForItsAmount() {
        HomeActivity home = open(dynamicLink("link_type=recharge&recharge_amount=70"));

        assertTrue(body(home) instanceof PlanRechargeFragment);
        WebView page = (WebView) body(home).getView().findViewById(R.id.webView_buy);
        // The page loads after the fragment is shown, so the test waits for a URL before
        // comparing.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The URL carries the number in its 11-digit local form and the amount from the link, 70.
        assertEquals(server.url() + "/recharge.php?mobile=01711000001&amount=70", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void dynamicDetailsLinkOpensThatPlanWithoutGift() {
        HomeActivity home = open(dynamicLink("link_type=details&plan_id=84"));

        Fragment details = body(home);
        assertTrue(details instanceof PurchasePlanDetailsFragment);
        assertEquals("84", details.getArguments().getString("id"));
        // With no gift parameter, the box stays unchecked.
        assertFalse(((CheckBox) details.getView().findViewById(R.id.checkBox_gift)).isChecked());
    }

    @Test
    public void detailsLinkSyncWithABrokenPlanKeepsTheStoredPlansAndHash() throws Exception {
        register();
        Activity splash = launch(dynamicLink("link_type=details&plan_id=84"));
        // After the splash's sync: plan 84 is not stored, and the server now sends a broken plan
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        PlanDatabase plans = PlanDatabase.getInstance(context);
        // Removing plan 84 and setting the hash to 0 leaves the app without the linked plan. The
        // server's last plan then loses its discount field before the home screen asks again.
        plans.getWritableDatabase().delete("plan", "id = ?", new String[] {"84"});
        prefs().edit().putString("last_sync_hash", "0").commit();
        server.plans().getJSONObject(server.plans().length() - 1).remove("discount");
        HomeActivity home = next(splash);
        // Waits until the latest dialog, shown while the home screen loads, has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // With the linked plan still missing, the home screen stays on the plan builder instead of
        // opening the details.
        assertTrue(body(home) instanceof PurchasePlanFragment);
        // Plan 81, stored by the first sync, is still present and the hash is still the 0 set
        // above, so the failed sync changed neither.
        assertTrue(plans.hasPlan("81"));
        assertEquals("0", prefs().getString("last_sync_hash", null));
    }

    @Test
    public void dynamicLinkWithAnOddNumberOfQueryPartsOpensNothing() {
        // "ref=" loses its empty value in the split, leaving three parts
        HomeActivity home = open(dynamicLink("link_type=purchase_history&ref="));

        // Unpaired parts make the app ignore the whole link, so the default plan screen shows.
        assertTrue(body(home) instanceof PurchasePlanFragment);
    }
}
