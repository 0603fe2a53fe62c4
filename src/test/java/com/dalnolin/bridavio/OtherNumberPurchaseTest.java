/*
 * Tests buying the default plan for a second number. The number on the details screen is edited to
 * OTHER, the app sends that number a PIN, and the PIN typed into the verification fragment decides
 * whether the purchase goes ahead. When OTHER's balance is below the price, the buy moves to
 * PlanBuyFragment's recharge WebView. The test then plays the payment step by fetching the page's
 * own pay or decline link and reporting the page as finished, which is what the app reacts to. The
 * saved recharge record is read back from the server.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.bridavio.flextplan.fragment.PlanBuyFragment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Buying plan 81 for a number other than the registered one, proved by a PIN sent to it. */
public class OtherNumberPurchaseTest extends AppTest {
    /**
     * Differs from NUMBER only in its last digit; the recharge page receives it as 01711000002.
     */
    private static final String OTHER = "8801711000002";

    private HomeActivity home;

    /** On the details screen of the default plan, types OTHER and continues to its PIN screen. */
    private Fragment openVerification() {
        home = startHome();
        Button buy = home.findViewById(R.id.button_buy);
        buy.performClick();
        settle();
        // The edit icon makes the number field editable. After that the buy button reads CONTINUE
        // instead of confirming.
        home.findViewById(R.id.imageView_edit_my_number).performClick();
        ((EditText) home.findViewById(R.id.editText_mobile_no)).setText(OTHER);
        assertEquals("CONTINUE", buy.getText().toString());
        buy.performClick();
        // Both the verification fragment, tagged back, and the SMS to OTHER must exist before the
        // PIN can be read.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("back") != null && server.lastSms(OTHER) != null);
        settle();
        return home.getSupportFragmentManager().findFragmentByTag("back");
    }

    private static void typePin(Fragment verification, String pin) {
        ((EditText) verification.getView().findViewById(R.id.edit_my_number)).setText(pin);
    }

    private String pin() {
        // Uses the same offsets as register: the four characters at 74 to 77 of the SMS text.
        return server.lastSms(OTHER).substring(74, 78);
    }

    private boolean success() {
        return home.getSupportFragmentManager().findFragmentByTag("success") != null;
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneBuys() {
        Fragment verification = openVerification();
        String pin = pin();
        // Only the last digit changes, adding one modulo 10, so the wrong PIN always differs and
        // still has four digits; for example, 4719 becomes 4710.
        String wrong = pin.substring(0, 3) + (char) ('0' + (pin.charAt(3) - '0' + 1) % 10);

        typePin(verification, wrong);
        waitFor(() -> "Please verify this number with the PIN sent to it".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(verification.isResumed());
        // The refused PIN is cleared from the field, and the fragment stays resumed so another try
        // can be made.
        assertEquals("", ((EditText) verification.getView().findViewById(R.id.edit_my_number)).getText().toString());

        typePin(verification, pin);
        waitFor(this::success);
    }

    /** The other number holds Tk 100: the buy gets 407 and PlanBuyFragment opens its recharge page. */
    private WebView openRecharge() throws Exception {
        // Must be in the settings before the purchase request reaches the server.
        server.settings().put("starting_balance", "100.00");
        Fragment verification = openVerification();
        typePin(verification, pin());
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.body) instanceof PlanBuyFragment);
        WebView webView = home.findViewById(R.id.webView_buy);
        // 132 is 131.54, the 231.54 price less the 100.00 balance, rounded up.
        assertEquals(server.url() + "/recharge.php?mobile=01711000002&amount=132", shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    /** Loads the page the recharge page links to as id, as the WebView does, and reports it finished. */
    private void finishPayStep(WebView webView, String id) throws Exception {
        // Fetches the recharge page itself and finds the href of the anchor whose id is pay or
        // decline. The id attribute must come directly before href for the pattern to match.
        Matcher link = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(get(shadowOf(webView).getLastLoadedUrl()));
        assertTrue(link.find());
        get(link.group(1));
        // Requesting the link records the payment or refusal with the server. The client is then
        // told the link's URL finished, as a real load would report it, because Robolectric's
        // WebView loads no pages.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, link.group(1));
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // try-with-resources closes the stream even when reading fails.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The recharge result the app saved with the backend (its only record of it). */
    private JSONObject savedRecharge() {
        // The toast Status: 200 shows that the app's save request succeeded. Only after it is the
        // first recorded recharge read.
        waitFor(() -> "Status: 200".equals(ShadowToast.getTextOfLatestToast()));
        return server.recharges().get(0);
    }

    @Test
    public void paidRechargeIsSavedAndBuysThePlan() throws Exception {
        finishPayStep(openRecharge(), "pay");
        waitFor(this::success);
        JSONObject recharge = savedRecharge();
        // Status is 1 for a paid recharge and 0 for the declined one below; the amount saved is
        // the 132 that was requested.
        assertEquals("1", recharge.getString("status"));
        assertEquals("132", recharge.getString("amount"));
    }

    @Test
    public void declinedRechargeIsSavedAndDoesNotBuy() throws Exception {
        finishPayStep(openRecharge(), "decline");
        assertEquals("0", savedRecharge().getString("status"));
        settle();
        // There is no success screen, and the recharge WebView is still on screen.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("success"));
        assertNotNull(home.findViewById(R.id.webView_buy));
    }
}
