package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.bridavio.flextplan.database.PlanDatabase;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void firstStartSyncsPlansAndSettingsAndOpensRegistration() {
        Activity next = next(launch(null));

        assertTrue(next instanceof AppstartActivity);
        assertEquals(75, prefs().getInt("opt_position", 0));
        assertTrue(PlanDatabase.getInstance(context).hasPlan("81"));
        assertTrue(Fonts.getFontMap().containsKey("ARIAL"));
    }

    @Test
    public void verifiedNumberGoesStraightHome() {
        assertTrue(startHome() instanceof HomeActivity);
    }
}
