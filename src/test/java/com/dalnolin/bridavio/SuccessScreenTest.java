/*
 * Drives a purchase from the home screen to the fragment tagged "success" and checks what that
 * screen shows and does. buyDefaultPlan taps the buy button twice, once on home and once on the
 * details screen that follows. It then waits for the success fragment and stores that fragment's
 * view in successScreen, which text and imageRes read, so every test calls it first. The tests
 * cover texts and a slider built from the served settings, tiles that keep their bundled images
 * and open links, the slider's timer thread ending when the screen is left, and the toast after a
 * Facebook share.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screen a purchase for the registered number ends on. */
public class SuccessScreenTest extends AppTest {

    /**
     * Root view of the success fragment. It is null until buyDefaultPlan has run, so text and
     * imageRes fail if called before it.
     */
    private View successScreen;

    /** The registered user buys the default plan: BUY NOW, then CONFIRM on its details screen. */
    private HomeActivity buyDefaultPlan() {
        HomeActivity home = startHome();
        home.findViewById(R.id.button_buy).performClick();
        // Lets the details screen come up before the second tap, which then hits that screen's
        // button with the same id.
        settle();
        home.findViewById(R.id.button_buy).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("success") != null);
        settle();
        successScreen = home.getSupportFragmentManager().findFragmentByTag("success").getView();
        return home;
    }

    private String text(int id) {
        return ((TextView) successScreen.findViewById(id)).getText().toString();
    }

    private int imageRes(int id) {
        // Robolectric's drawable shadow reports the resource the drawable was made from, so the
        // tests can compare resource ids rather than bitmaps.
        return shadowOf(((ImageView) successScreen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsServedTextsTilesAndSlider() throws Exception {
        // The served settings are edited before the purchase, so the success screen is built from
        // these values.
        JSONObject served = server.settings().getJSONObject("result");
        served.put("success_title", "Plan bought").put("purchase_success_content", "It starts now.")
                .put("thanks_text", "Thanks,Enjoy,Share").put("offer_image_1_link", "https://offers.example/one");
        HomeActivity home = buyDefaultPlan();

        assertEquals("Plan bought", text(R.id.tv_success_title));
        assertEquals("It starts now.", text(R.id.tv_success_message));

        ViewPager pager = successScreen.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Thanks", ((TextView) pager.getChildAt(0).findViewById(R.id.slider_text)).getText().toString());

        // The image host cannot be reached: each tile keeps its bundled image
        waitFor(() -> imageRes(R.id.imageView_wowbox) == R.drawable.wowbox);
        assertEquals(R.drawable.mygp, imageRes(R.id.imageView_comoyo));
        // The second bottom tile keeps the placeholder and, as checked at the end, is not
        // clickable, while the first opens the offer link set above.
        assertEquals(R.drawable.ic_placeholder_img, imageRes(R.id.imageView_bootom2));

        successScreen.findViewById(R.id.imageView_gpmusic).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tile opens the link served as app_image_2_link through a VIEW intent.
        assertEquals(served.getString("app_image_2_link"), opened.getDataString());

        successScreen.findViewById(R.id.imageView_bootom1).performClick();
        assertEquals("https://offers.example/one", shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(successScreen.findViewById(R.id.imageView_bootom2).isClickable());
    }

    @Test
    public void leavingTheScreenStopsItsSliderTimer() {
        // Threads alive before the purchase, so only threads started by the success screen are
        // counted below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        HomeActivity home = buyDefaultPlan();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).collect(Collectors.toList());
        assertFalse(timers.isEmpty());

        home.onBackPressed();
        // Passes only once every such timer thread has ended, which requires the screen to cancel
        // its timer when it goes away.
        waitFor(() -> timers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void sharesOnFacebook() {
        buyDefaultPlan();
        View share = successScreen.findViewById(R.id.textView_fb);
        assertEquals("Share on Facebook", ((TextView) share).getText().toString());
        share.performClick();
        // The ShareDialog used here reports every share as finished with RESULT_OK, so the success
        // toast must read "Shared".
        assertEquals("Shared", ShadowToast.getTextOfLatestToast());
    }
}
