package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;

public class AppStartTest extends AppTest {

    @Test
    public void applicationKeepsAdvertisingIdAndDefaultFont() throws Exception {
        waitFor(() -> !prefs().getString("AAID", "").isEmpty());
        settle();

        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), prefs().getString("AAID", ""));
        assertNotNull(Fonts.defaultFont);
    }

    @Test
    public void withoutNetworkSplashAsksToTurnItOnAndOpensSettings() {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity splash = launch(null);
        waitFor(() -> sweetAlert() != null);
        SweetAlertDialog dialog = sweetAlert();
        assertEquals(context.getString(R.string.str_dialog_body_turn_on_internet), dialog.getContentText());

        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void networkAttachingNoNumberWithoutFallbackAsksForMobileInternet() throws Exception {
        server.settings().getJSONObject("result").put("check_3g_login_fallback", "no");
        launch(null);
        waitFor(() -> sweetAlert() != null);

        assertEquals(context.getString(R.string.str_dialog_title_no_internet), sweetAlert().getTitleText());
        assertEquals(context.getString(R.string.str_dialog_body_use_gp_internet_for_login), sweetAlert().getContentText());
    }
}
