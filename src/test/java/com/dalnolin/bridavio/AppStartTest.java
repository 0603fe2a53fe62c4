/*
 * Robolectric tests of app start, run against the BackendServer held in server by AppTest. Each
 * test changes server data, preferences or connectivity, launches the splash, and checks the next
 * activity, what was stored, or the alert shown. backend and serve reach the server's private
 * HttpServer by reflection and swap the handler for a single path, so a test can send replies the
 * server itself would not give. waitFor and settle let background work finish before the
 * assertions.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.webkit.WebView;

import backend.BackendServer;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.database.PlanDatabase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class AppStartTest extends AppTest {

    /** A field of the backend stand-in, to give the app an answer the stand-in never gives. */
    private Object backend(String name) throws Exception {
        // Reads a private field of the shared server object by reflection, and throws
        // NoSuchFieldException if no field has that name.
        Field field = BackendServer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(server);
    }

    /** Answers the path by the handler; null gives it back to the stand-in. */
    private void serve(String path, HttpHandler handler) throws Exception {
        // Works on the running HttpServer itself, so a swapped handler applies to every later
        // launch in the test until serve is called again for that path.
        HttpServer http = (HttpServer) backend("server");
        try {
            // removeContext throws IllegalArgumentException when no context has that path. The
            // catch ignores it, so serve works whether or not the path was served before.
            http.removeContext(path);
        } catch (IllegalArgumentException none) {
            // not served here yet
        }
        if (handler != null) {
            http.createContext(path, handler);
        }
    }

    private static HttpHandler json(String body) {
        // Always answers HTTP 200. Failures are given only through the status_code inside the JSON
        // body, as the tests below do.
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length passed is the byte count after UTF-8 encoding, so multi-byte text is not
            // cut short.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    @Test
    public void applicationKeepsAdvertisingIdAndDefaultFont() throws Exception {
        Map<String, String> tracking = new ConcurrentHashMap<>();
        // Replaces the tracking endpoint to record each query parameter, URL-decoded, then answers
        // with an empty body.
        serve("/tapestry/1", exchange -> {
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                // A parameter sent twice keeps only its last value in the map.
                tracking.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], "UTF-8"));
            }
            json("").handle(exchange);
        });
        // Waits until the advertising ID is stored, lets background work settle, then waits for a
        // tracking request that carries ta_ua.
        waitFor(() -> !prefs().getString("AAID", "").isEmpty());
        settle();
        waitFor(() -> tracking.containsKey("ta_ua"));

        // The expected ID is read from AdvertisingIdClient again, so the test holds for whatever
        // ID the environment gives.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        assertEquals(id, prefs().getString("AAID", ""));
        assertNotNull(Fonts.defaultFont);
        assertEquals("{\"HARDWARE_ANDROID_AD_ID\":\"" + id + "\"}", tracking.get("ta_typed_did"));
        assertEquals(new WebView(context).getSettings().getUserAgentString(), tracking.get("ta_ua"));
    }

    @Test
    public void failedSettingsOrMobileNumberAnswersStillLeadToRegistration() throws Exception {
        // A status_code of 500 inside an HTTP 200 reply makes the settings answer fail; the launch
        // must still reach AppstartActivity.
        serve("/api/v1/get_settings", json("{\"status_code\":500,\"message\":\"Try again later\"}"));
        assertTrue(next(launch(null)) instanceof AppstartActivity);

        // Passing null returns settings to the server's normal answer before the number lookup is
        // broken.
        serve("/api/v1/get_settings", null);
        // Closing the exchange without sending headers gives the app no HTTP response at all.
        serve("/api/v1/myphone_number", HttpExchange::close);
        assertTrue(next(launch(null)) instanceof AppstartActivity);

        // A 200 reply with no number in it is the third failure form; all three must end at
        // AppstartActivity.
        serve("/api/v1/myphone_number", json("{\"status_code\":200}"));
        assertTrue(next(launch(null)) instanceof AppstartActivity);
    }

    @Test
    public void syncWithAnUnreadablePlanKeepsTheStoredPlansAndTriesAgain() throws Exception {
        // The first launch runs a normal start, so plans are stored before the broken sync.
        next(launch(null));
        // An old last_sync_time and a different last_sync_hash make the next launch sync again.
        prefs().edit().putString("last_sync_time", "1970-01-01 00:00:01").putString("last_sync_hash", "old").commit();
        // The first plan in the sync reply now lacks its discount field.
        server.plans().getJSONObject(0).remove("discount");

        next(launch(null));

        // After the failed sync, the row with id "81" is still stored, the hash stays "old", and
        // daily_sync_successful is false.
        assertTrue(PlanDatabase.getInstance(context).hasPlan("81"));
        assertEquals("old", prefs().getString("last_sync_hash", ""));
        assertFalse(prefs().getBoolean("daily_sync_successful", true));
    }

    @Test
    public void withoutNetworkSplashAsksToTurnItOnAndOpensSettings() {
        // Clearing the active network makes the splash see no connection at all.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity splash = launch(null);
        waitFor(() -> sweetAlert() != null);
        SweetAlertDialog dialog = sweetAlert();
        assertEquals(context.getString(R.string.str_dialog_body_turn_on_internet), dialog.getContentText());

        // Confirming must start the system settings screen for a result, which is read from the
        // splash's shadow.
        dialog.getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(splash).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void networkAttachingNoNumberWithoutFallbackAsksForMobileInternet() throws Exception {
        // With check_3g_login_fallback set to "no", a launch whose number lookup finds no number
        // must end in the no-internet dialog that asks for mobile internet.
        server.settings().getJSONObject("result").put("check_3g_login_fallback", "no");
        launch(null);
        waitFor(() -> sweetAlert() != null);

        assertEquals(context.getString(R.string.str_dialog_title_no_internet), sweetAlert().getTitleText());
        assertEquals(context.getString(R.string.str_dialog_body_use_gp_internet_for_login), sweetAlert().getContentText());
    }
}
