/*
 * Checks what the app does at startup: a first launch syncs the served settings, plans and fonts
 * and then opens registration, a verified number goes straight to the home screen, and recreating
 * either screen keeps a single fragment.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.bridavio.flextplan.database.PlanDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTest {

    @Test
    public void firstStartSyncsPlansAndSettingsAndOpensRegistration() {
        Activity next = next(launch(null));

        assertTrue(next instanceof AppstartActivity);
        // Reads 75, the value the sync stored, instead of the default 0, which shows the served
        // settings reached the preferences.
        assertEquals(75, prefs().getInt("opt_position", 0));
        assertTrue(PlanDatabase.getInstance(context).hasPlan("81"));
        assertTrue(Fonts.getFontMap().containsKey("ARIAL"));
    }

    @Test
    public void verifiedNumberGoesStraightHome() {
        assertTrue(startHome() instanceof HomeActivity);
    }

    @Test
    public void recreatedStartAndHomeScreensKeepOnePage() {
        // The first launch syncs the served data, and `register` then marks the number as
        // verified, so the home screen can be built directly below.
        next(launch(null));
        register();
        for (Class<? extends FragmentActivity> type : new Class[] {AppstartActivity.class, HomeActivity.class}) {
            ActivityController<? extends FragmentActivity> screen = Robolectric.buildActivity(type).setup();
            settle();
            // Recreating runs the save-and-restore path, where a screen that added its fragment
            // again would end up with two.
            screen.recreate();
            settle();
            assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        }
    }
}
