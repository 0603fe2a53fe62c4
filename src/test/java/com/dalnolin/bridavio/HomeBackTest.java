/*
 * Checks the back button on the home activity. On the plan builder, the first press only shows a
 * toast and the second finishes the activity. On the success screen, back returns to the plan
 * builder without finishing. The success screen is reached by pressing the same buy button twice:
 * once to open the details and once to confirm.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentManager;

import com.bridavio.flextplan.fragment.PurchasePlanFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Back on the home screen. */
public class HomeBackTest extends AppTest {

    @Test
    public void onThePlanScreenTheFirstBackWarnsAndTheSecondExits() {
        HomeActivity home = startHome();

        home.onBackPressed();
        assertEquals("Press again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void backFromTheSuccessScreenReturnsToThePlanScreen() {
        HomeActivity home = startHome();
        FragmentManager fragments = home.getSupportFragmentManager();
        home.findViewById(R.id.button_buy).performClick();
        waitFor(() -> fragments.findFragmentByTag("details") != null);
        // The same button now confirms the purchase from the details screen.
        home.findViewById(R.id.button_buy).performClick();
        waitFor(() -> fragments.findFragmentByTag("success") != null);

        home.onBackPressed();
        settle();

        assertTrue(fragments.findFragmentById(R.id.body) instanceof PurchasePlanFragment);
        assertNull(fragments.findFragmentByTag("success"));
        assertFalse(home.isFinishing());
    }
}
