/*
 * Starts the app with a number that the mobile network reports and checks that it is registered
 * without being typed in. The greetings fragment must fill the body, and the preferences must hold
 * "8801711000002" under registered_number with verify set.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridavio.flextplan.fragment.FragmentGreetings;

import org.junit.Test;

public class ThreeGLoginTest extends AppTest {

    @Override
    protected String networkNumber() {
        return "01711000002";
    }

    @Test
    public void numberFromMobileNetworkIsRegisteredAndGreeted() {
        AppstartActivity start = next(launch(null));
        settle();

        assertTrue(start.getSupportFragmentManager().findFragmentById(R.id.body) instanceof FragmentGreetings);
        assertEquals("8801711000002", prefs().getString("registered_number", ""));
        assertTrue(prefs().getBoolean("verify", false));
    }
}
