/*
 * Walks the number registration flow on `AppstartActivity`. The app is launched, a number is
 * typed, GET PIN is pressed, and the confirmation dialog leads to a PIN screen whose code is cut
 * from the SMS the test server recorded. `start` holds the current screen, and `body` and `view`
 * read whatever fragment is in its `R.id.body` container, so every lookup follows fragment
 * changes. Settings are changed on `server` before launching, so the app picks them up during
 * startup. Two tests hold the server's monitor inside `synchronized (server)` to delay its answers
 * while the screen is closed.
 */
package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.fragment.FragmentGreetings;
import com.bridavio.flextplan.fragment.RegisterNumberFragment;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTest {
    /**
     * Set by `askPin` or `closableNumberScreen`, and every fragment and view lookup goes through
     * it.
     */
    private AppstartActivity start;

    private Fragment body() {
        return start.getSupportFragmentManager().findFragmentById(R.id.body);
    }

    private TextView view(int id) {
        // The cast to `TextView` serves both labels and edit fields, since `EditText` extends it,
        // and the lookup is repeated on each call so it sees the fragment shown now.
        return (TextView) body().getView().findViewById(id);
    }

    /** The splash (with the served settings) opens the number screen; number typed and GET PIN tapped. */
    private void askPin(String number) {
        start = next(launch(null));
        view(R.id.edit_my_number).setText(number);
        view(R.id.button_get_pin).performClick();
    }

    /** Confirms the number in the dialog and waits for the PIN request to be answered. */
    private String pinScreen() {
        askPin(NUMBER);
        // The confirmation dialog uses the typed number as its title, so this also proves the
        // number passed the format check.
        assertEquals(NUMBER, sweetAlert().getTitleText());
        sweetAlert().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        // Both conditions are needed: the SMS shows the server sent a PIN, and the instruction
        // text shows the app has handled the answer.
        waitFor(() -> server.lastSms(NUMBER) != null
                && view(R.id.textView_pin_instractioon).getText().toString().startsWith("A PIN has been sent to "));
        assertTrue(body() instanceof PinVerificationFragment);
        return server.lastSms(NUMBER);
    }

    private JSONObject settings() throws Exception {
        // The `result` object inside the served settings, where the registration limits and texts
        // live.
        return server.settings().getJSONObject("result");
    }

    @Test
    public void numberCheckMarksTooShortAndForeignNumbers() {
        // A number one digit too short is rejected with the field error, before any dialog.
        askPin("88017110000");
        assertEquals("Enter correct number", ((EditText) view(R.id.edit_my_number)).getError().toString());

        // The error is cleared first, so the second assertion sees a fresh error for the changed
        // prefix and not the one left by the short number.
        view(R.id.edit_my_number).setText("8802711000001");
        ((EditText) view(R.id.edit_my_number)).setError(null);
        view(R.id.button_get_pin).performClick();
        assertEquals("Enter correct number", ((EditText) view(R.id.edit_my_number)).getError().toString());
        // No confirmation dialog was opened for either rejected number.
        assertNull(sweetAlert());
    }

    @Test
    public void typedPinRegistersAndGreetingsOpenHome() throws Exception {
        settings().put("registration_success_content", "Welcome to the test network!");
        String sms = pinScreen();

        // The PIN screen reuses the `edit_my_number` id for its PIN field, and `substring(74, 78)`
        // takes the four characters from index 74 of the SMS. That matches the 1-based
        // `opt_position` of 75 that the startup sync stores, as seen in StartTest.
        view(R.id.edit_my_number).setText(sms.substring(74, 78));
        waitFor(() -> body() instanceof FragmentGreetings);

        assertEquals(NUMBER, prefs().getString("registered_number", ""));
        assertEquals("Welcome to the test network!", view(R.id.textView_greetings).getText().toString());
        view(R.id.button_start).performClick();
        assertTrue(next(start) instanceof HomeActivity);
    }

    @Test
    public void pinFromSmsRetrieverRegisters() {
        String sms = pinScreen();
        Intent retrieved = new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", sms);

        // Only Play services, which holds the retriever's permission, hands the SMS over
        context.sendBroadcast(retrieved);
        // A broadcast sent without the permission must leave the PIN screen in place.
        settle();
        assertTrue(body() instanceof PinVerificationFragment);
        context.sendBroadcast(retrieved, "com.google.android.gms.auth.api.phone.permission.SEND");
        waitFor(() -> body() instanceof FragmentGreetings);

        assertTrue(prefs().getBoolean("verify", false));
    }

    @Test
    public void wrongPinsCountDownAndAtTheLimitGoBack() throws Exception {
        settings().put("wrong_pin_threshold", 2);
        // Picks a PIN that is certain to differ from the real one: `1111` when the real code is
        // `0000`, otherwise `0000`.
        String wrong = pinScreen().substring(74, 78).equals("0000") ? "1111" : "0000";
        TextView instruction = view(R.id.textView_pin_instractioon);

        view(R.id.edit_my_number).setText(wrong);
        // With a threshold of 2, the first wrong PIN leaves one attempt, and the go-back button
        // stays hidden until none are left.
        waitFor(() -> instruction.getText().toString().endsWith("You have 1 attempt(s) left."));
        assertEquals(View.GONE, view(R.id.button_goback).getVisibility());
        view(R.id.edit_my_number).setText(wrong);
        waitFor(() -> instruction.getText().toString().endsWith("You have 0 attempt(s) left."));
        assertEquals(View.VISIBLE, view(R.id.button_goback).getVisibility());

        view(R.id.button_goback).performClick();
        waitFor(() -> body() instanceof RegisterNumberFragment);
        // Going back at the limit leaves the number unverified.
        assertFalse(prefs().getBoolean("verify", false));
    }

    @Test
    public void resendIsRefusedAfterTheLimit() throws Exception {
        // A threshold of 1 allows one resend, so the first press succeeds and the second is
        // refused.
        settings().put("otp_request_threshold", 1);
        pinScreen();
        TextView instruction = view(R.id.textView_pin_instractioon);

        view(R.id.textView_resend).performClick();
        waitFor(() -> instruction.getText().toString().startsWith("A PIN has been sent to "));
        // The first resend shows no toast at all, so the toast checked below can only come from
        // the second press.
        assertNull(ShadowToast.getTextOfLatestToast());
        view(R.id.textView_resend).performClick();

        assertEquals("You tried your maximum limit of Resend PIN. Please reopen the App.", ShadowToast.getTextOfLatestToast());
    }

    /** The number screen built here, so that the test can close it; the number typed and GET PIN tapped. */
    private ActivityController<AppstartActivity> closableNumberScreen() {
        // Built here rather than through `launch`, so the test keeps the controller and can pause,
        // stop and destroy the screen.
        ActivityController<AppstartActivity> screen = Robolectric.buildActivity(AppstartActivity.class).setup();
        start = screen.get();
        view(R.id.edit_my_number).setText(NUMBER);
        view(R.id.button_get_pin).performClick();
        return screen;
    }

    @Test
    public void closingTheAppWhileThePinIsRequestedIsQuiet() {
        ActivityController<AppstartActivity> screen = closableNumberScreen();
        synchronized (server) { // holds the PIN request's answer back
            sweetAlert().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
            waitFor(() -> body() instanceof PinVerificationFragment);
            // The screen is destroyed while the server is still holding back its answer.
            screen.pause().stop().destroy();
        }
        // Once the monitor is released, the answer reaches a destroyed screen, and `settle` runs
        // its callbacks; the test fails only if that handling throws.
        waitFor(() -> server.lastSms(NUMBER) != null);
        settle();
    }

    @Test
    public void deviceTokenGoesUpEvenWhenTheAppIsClosedRightAfterRegistering() throws Exception {
        // A stored device token gives the app something to upload once registration succeeds.
        prefs().edit().putString("fcm_device_instance_id", "token-1").commit();
        ActivityController<AppstartActivity> screen = closableNumberScreen();
        sweetAlert().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        waitFor(() -> server.lastSms(NUMBER) != null);
        settle();
        synchronized (server) { // the PIN check is answered only once the screen is idle
            view(R.id.edit_my_number).setText(server.lastSms(NUMBER).substring(74, 78));
            // Running the main looper while the server is held lets the app send the PIN check,
            // whose answer is then blocked.
            ShadowLooper.idleMainLooper();
        }
        // Loops until the main looper has queued work, which is the PIN check's answer being
        // posted back after the monitor was released.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            Thread.sleep(20);
        }
        synchronized (server) { // the token upload waits until the app is closed
            // Runs the registration result while the server is held again, so the token upload it
            // starts stays pending until the screen is destroyed.
            ShadowLooper.idleMainLooper();
            screen.pause().stop().destroy();
        }
        // The flag is set even though the screen is gone, so the upload does not depend on the
        // activity staying alive.
        waitFor(() -> prefs().getBoolean("on_refresh_fcm_iid_saved", false));
    }

    @Test
    public void backFromPinScreenReturnsToNumberScreen() {
        pinScreen();

        start.onBackPressed();
        waitFor(() -> body() instanceof RegisterNumberFragment);

        // Back on the PIN screen swaps the fragment instead of finishing the activity.
        assertFalse(start.isFinishing());
    }
}
