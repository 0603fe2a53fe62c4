/*
 * Taps the terms links on the registration screen and on the plan details screen, then checks the
 * page that the terms dialog loads. tapLink finds the single ClickableSpan over the given words
 * and fires it directly. dialogUrl waits until the DialogTrems fragment tagged "dialog" has a
 * view, then reads the last URL its WebView loaded through Robolectric's shadow.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.bridavio.flextplan.fragment.DialogTrems;

import org.json.JSONException;
import org.junit.Test;

/** The terms links: "Terms of Service" on registration and "*Conditions Apply" on plan details. */
public class TermsDialogTest extends AppTest {

    /**
     * Taps the link over the words. Robolectric's legacy text layout, the one available on Arm,
     * cannot place a touch on a word, so the span under the words gets the tap.
     */
    private static void tapLink(TextView view, String words) {
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        Spanned text = (Spanned) view.getText();
        // Takes the first occurrence of the words. The two checks below require exactly one link
        // span there, covering exactly those words, so a link over a longer or shorter phrase
        // fails.
        int start = text.toString().indexOf(words);
        ClickableSpan[] links = text.getSpans(start, start + words.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals(words, text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        links[0].onClick(view);
    }

    /** The URL loaded by the terms dialog now on screen. */
    private static String dialogUrl(FragmentActivity activity) {
        // A one-element array, so that the lambda passed to waitFor can store the fragment it
        // finds.
        DialogTrems[] dialog = new DialogTrems[1];
        waitFor(() -> (dialog[0] = (DialogTrems) activity.getSupportFragmentManager().findFragmentByTag("dialog")) != null
                && dialog[0].getView() != null);
        WebView page = (WebView) dialog[0].getView().findViewById(R.id.terms_WebView);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void registrationTermsLinkOpensTheTermsPage() {
        AppstartActivity start = next(launch(null));
        settle();
        TextView terms = (TextView) start.findViewById(R.id.textView_verify_tearms);
        tapLink(terms, "Terms of Service");
        assertEquals("file:///android_asset/terms.html", dialogUrl(start));
    }

    @Test
    public void conditionsApplyOpensTheServedOffersPage() throws JSONException {
        // Points offers_url at a path on the test server, so a bundled page cannot pass the check
        // and the dialog must load this served URL.
        server.settings().getJSONObject("result").put("offers_url", server.url() + "/offers-4711");
        HomeActivity home = startHome();
        home.findViewById(R.id.button_buy).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("details") != null);
        settle();

        tapLink((TextView) home.findViewById(R.id.CTextView_terms), "*Conditions Apply");
        assertEquals(server.url() + "/offers-4711", dialogUrl(home));
    }
}
