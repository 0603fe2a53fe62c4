/*
 * Exercises the home screen's sliding side menu through `HomeActivity.slidingMenu` and the
 * `listView_menu` list. `tapMenu` opens the menu and clicks a row by position: 2 is balance, 3 is
 * share, 4 is terms and 5 is recharge in these tests. The balance tests set `balance_check_option`
 * in the served settings before the home screen starts. With "api", the app shows a progress
 * dialog and then an alert with the served balance. With "ussd", it dials the code or asks for the
 * call permission first.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.fragment.PlanRechargeFragment;
import com.bridavio.flextplan.fragment.TermsandConditionsFragment;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The side menu's items: balance, share with friends, terms page, recharge now. */
public class SideMenuTest extends AppTest {

    /** Opens the menu by its drawer icon and taps the item at the position. */
    private static void tapMenu(HomeActivity home, int position) {
        home.findViewById(R.id.imageView_drawer).performClick();
        ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.listView_menu);
        // Settling lets the list lay out its rows, so `getChildAt(position)` returns a row instead
        // of null.
        settle();
        // Clicks through the list's item-click path with the row, its position and its id, as a
        // real tap on that row would.
        menu.performItemClick(menu.getChildAt(position), position, menu.getItemIdAtPosition(position));
    }

    private static Fragment body(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.body);
    }

    private HomeActivity homeWithBalanceOption(String option) throws JSONException {
        // Set before `startHome` so the home screen reads the option when it starts.
        server.settings().getJSONObject("result").put("balance_check_option", option);
        return startHome();
    }

    @Test
    public void drawerIconShowsAndHidesTheMenu() {
        HomeActivity home = startHome();
        // `slidingMenu` is a static field, so the check reads the menu of the most recently
        // started home screen.
        assertFalse(HomeActivity.slidingMenu.isMenuShowing());
        home.findViewById(R.id.imageView_drawer).performClick();
        assertTrue(HomeActivity.slidingMenu.isMenuShowing());
        home.findViewById(R.id.imageView_drawer).performClick();
        assertFalse(HomeActivity.slidingMenu.isMenuShowing());
    }

    @Test
    public void balanceShowsProgressThenTheServedBalance() throws JSONException {
        HomeActivity home = homeWithBalanceOption("api");
        tapMenu(home, 2);
        Dialog hud = ShadowDialog.getLatestDialog();
        // The first dialog is a plain progress dialog, told apart from the result alert by its
        // type.
        assertTrue(hud.isShowing() && !(hud instanceof SweetAlertDialog));

        waitFor(() -> sweetAlert() != null);
        // The answer closes both the progress dialog and the menu before the alert shows.
        assertFalse(hud.isShowing());
        assertFalse(HomeActivity.slidingMenu.isMenuShowing());
        assertEquals("DalnoLin Balance", sweetAlert().getTitleText());
        assertEquals("Tk 300.00", sweetAlert().getContentText());
        sweetAlert().dismiss();

        // A screen left before the answer shows no dialog for it
        tapMenu(home, 2);
        home.finish();
        settle();
        assertEquals(null, sweetAlert());
    }

    @Test
    public void ussdBalanceWithCallPermissionDialsTheCode() throws JSONException {
        HomeActivity home = homeWithBalanceOption("ussd");
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tapMenu(home, 2);

        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The `#` that ends the code is percent-encoded as `%23` in the tel URI.
        assertEquals("tel:*121*12%23", call.getDataString());
        // With the permission already granted, the call starts directly and no alert is shown.
        assertEquals(null, sweetAlert());
    }

    @Test
    public void ussdBalanceWithoutPermissionAsksForItAndADenialToasts() throws JSONException {
        HomeActivity home = homeWithBalanceOption("ussd");
        tapMenu(home, 2);

        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // The app's own request code for the call permission, which the result callback below must
        // carry back.
        assertEquals(607, request.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Robolectric records the permission request as a started activity, and reading it here
        // clears it, so the null check after the denial is meaningful.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

        home.onRequestPermissionsResult(607, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast());
        // After the denial, nothing is dialed.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void shareWithFriendsOpensTheChooserWithTheServedText() throws JSONException {
        server.settings().getJSONObject("result").put("share_with_frnd_text", "Save with DalnoLin, code 4711");
        HomeActivity home = startHome();
        tapMenu(home, 3);

        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it took, since each call to
        // `getNextStartedActivity` removes it from the queue.
        waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Save with DalnoLin, code 4711", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void termsOfServiceOpensTheTermsPage() {
        HomeActivity home = startHome();
        tapMenu(home, 4);

        waitFor(() -> body(home) instanceof TermsandConditionsFragment);
        WebView page = (WebView) body(home).getView().findViewById(R.id.terms_WebView);
        // The terms page is a bundled asset, not a page loaded from the server.
        assertEquals("file:///android_asset/terms.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(HomeActivity.slidingMenu.isMenuShowing());
    }

    @Test
    public void rechargeNowLoadsTheServedRechargePageForTheNumberAndTk50() {
        HomeActivity home = startHome();
        tapMenu(home, 5);

        waitFor(() -> body(home) instanceof PlanRechargeFragment);
        WebView page = (WebView) body(home).getView().findViewById(R.id.webView_buy);
        // The page URL is built after the fragment appears, so the test waits for a load before
        // comparing.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The amount is fixed at 50 for this menu item, unlike the purchase flow, where the server
        // supplies it.
        assertEquals(server.url() + "/recharge.php?mobile=01711000001&amount=50", shadowOf(page).getLastLoadedUrl());
    }
}
