package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;

import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RulesTest extends AppTest {

    @Test
    public void extractDigitsTakesPositionAndCountFromPrefs() {
        prefs().edit().putInt("opt_position", 6).putInt("opt_no_of_digits", 4).commit();
        assertEquals("4821", AppUtils.extractDigits("Code 482199", context));

        prefs().edit().putInt("opt_no_of_digits", 6).commit();
        assertEquals("482199", AppUtils.extractDigits("Code 482199", context));
    }

    @Test
    public void stringListReadsJsonArrayAndGivesEmptyListForOtherText() {
        prefs().edit().putString("net_type_labels", "[\"Any Network\",\"Same Network\"]").putString("other", "Any Network").commit();

        assertEquals(Arrays.asList("Any Network", "Same Network"), SharedPrefs.getStringList(context, "dalnolin", "net_type_labels", "[]"));
        assertEquals(Collections.emptyList(), SharedPrefs.getStringList(context, "dalnolin", "other", "[]"));
    }
}
