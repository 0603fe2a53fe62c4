package com.dalnolin.bridavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTest {
    private AppstartActivity start;

    private Fragment body() {
        return start.getSupportFragmentManager().findFragmentById(R.id.body);
    }

    private TextView view(int id) {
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
        assertEquals(NUMBER, sweetAlert().getTitleText());
        sweetAlert().getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
        waitFor(() -> view(R.id.textView_pin_instractioon).getText().toString().startsWith("A PIN has been sent to "));
        assertTrue(body() instanceof PinVerificationFragment);
        return server.lastSms(NUMBER);
    }

    private JSONObject settings() throws Exception {
        return server.settings().getJSONObject("result");
    }

    @Test
    public void numberCheckMarksTooShortAndForeignNumbers() {
        askPin("88017110000");
        assertEquals("Enter correct number", ((EditText) view(R.id.edit_my_number)).getError().toString());

        view(R.id.edit_my_number).setText("8802711000001");
        ((EditText) view(R.id.edit_my_number)).setError(null);
        view(R.id.button_get_pin).performClick();
        assertEquals("Enter correct number", ((EditText) view(R.id.edit_my_number)).getError().toString());
        assertNull(sweetAlert());
    }

    @Test
    public void typedPinRegistersAndGreetingsOpenHome() throws Exception {
        settings().put("registration_success_content", "Welcome to the test network!");
        String sms = pinScreen();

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

        context.sendBroadcast(new Intent("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_STATUS", new Status(0))
                .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE", sms));
        waitFor(() -> body() instanceof FragmentGreetings);

        assertTrue(prefs().getBoolean("verify", false));
    }

    @Test
    public void wrongPinsCountDownAndAtTheLimitGoBack() throws Exception {
        settings().put("wrong_pin_threshold", 2);
        String wrong = pinScreen().substring(74, 78).equals("0000") ? "1111" : "0000";
        TextView instruction = view(R.id.textView_pin_instractioon);

        view(R.id.edit_my_number).setText(wrong);
        waitFor(() -> instruction.getText().toString().endsWith("You have 1 attempt(s) left."));
        assertEquals(View.GONE, view(R.id.button_goback).getVisibility());
        view(R.id.edit_my_number).setText(wrong);
        waitFor(() -> instruction.getText().toString().endsWith("You have 0 attempt(s) left."));
        assertEquals(View.VISIBLE, view(R.id.button_goback).getVisibility());

        view(R.id.button_goback).performClick();
        waitFor(() -> body() instanceof RegisterNumberFragment);
        assertFalse(prefs().getBoolean("verify", false));
    }

    @Test
    public void resendIsRefusedAfterTheLimit() throws Exception {
        settings().put("otp_request_threshold", 1);
        pinScreen();
        TextView instruction = view(R.id.textView_pin_instractioon);

        view(R.id.textView_resend).performClick();
        waitFor(() -> instruction.getText().toString().startsWith("A PIN has been sent to "));
        assertNull(ShadowToast.getTextOfLatestToast());
        view(R.id.textView_resend).performClick();

        assertEquals("You tried your maximum limit of Resend PIN. Please reopen the App.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromPinScreenReturnsToNumberScreen() {
        pinScreen();

        start.onBackPressed();
        waitFor(() -> body() instanceof RegisterNumberFragment);

        assertFalse(start.isFinishing());
    }
}
