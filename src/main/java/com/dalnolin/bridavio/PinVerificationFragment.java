/*
 * Runs the PIN step of phone-number registration. On view creation it requests a PIN for the
 * number given in the "number" argument. It listens through the SMS Retriever so the incoming
 * message can fill the PIN field, and it verifies the PIN as soon as it reaches the configured
 * length. OtpRequestTask and PinVerifyTask make the network calls, and each shows a
 * non-cancellable progress HUD from its construction until onPostExecute. Resends and wrong
 * entries are limited by resendCount and wrongAttemptCount against thresholds read from
 * SharedPrefs. A successful verification saves the registration state and swaps in
 * FragmentGreetings, while hitting the wrong-attempt limit offers a way back to
 * RegisterNumberFragment.
 */
package com.dalnolin.bridavio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.broadcastreceiver.MySMSBroadcastReceiver;
import com.bridavio.flextplan.fragment.FragmentGreetings;
import com.bridavio.flextplan.fragment.RegisterNumberFragment;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.DeviceTokenApi;
import com.bridavio.flextplan.verification.PinApi;
import com.bridavio.flextplan.verification.PinVerifier;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;

public class PinVerificationFragment extends Fragment {


    private View rootView;
    /**
     * Set from the "number" argument in onCreateView; used in both requests and saved on success.
     */
    String phoneNumber;
    private EditText pinEditText;
    private CTextView resendView;
    /**
     * Never reassigned in this class; whatever it holds is saved under "free" and passed to
     * FragmentGreetings on success.
     */
    private String freeValue = "";

    /**
     * Incremented on every PIN request that is actually sent, including the first one from
     * onCreateView, so the first resend brings it to 2.
     */
    private int resendCount = 0;
    /**
     * Counts only 406 responses; other failures do not use up attempts.
     */
    private int wrongAttemptCount = 0;
    /**
     * Both thresholds are read in onCreateView and default to 3.
     */
    public int otpRequestThreshold;
    public int wrongAttemptThreshold;
    IntentFilter smsFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

    /**
     * Overwritten from "opt_no_of_digits" in onCreateView.
     */
    private int pinLength = 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Start the SMS retriever; a matching message arrives through smsReceiver.
        Task<Void> task = SmsRetriever
                .getClient(getActivity()).startSmsRetriever();

        // Success only means that listening has begun; the message itself arrives later as a
        // broadcast to smsReceiver.
        task.addOnSuccessListener(new OnSuccessListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                Log.e("started", "received");
            }
        });

        // A failure to start is ignored, which leaves manual entry as the only way to give the
        // PIN.
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });



        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // fragment. Only a sender holding the SMS retriever's permission (Play services) reaches it.
        getActivity().registerReceiver(smsReceiver , smsFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);


    }

    /**
     * Lives as long as the fragment; onDestroy sets it to null after unregistering, so it is
     * unregistered at most once.
     */
    private MySMSBroadcastReceiver smsReceiver = new MySMSBroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("smsBroadcastReceiver", "onReceive");

            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // The status tells whether a message arrived; on a timeout the code is not
                // SUCCESS, and nothing is filled in.
                Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

                if (status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

                    // Extract the one-time code from the message
                    String code = AppUtils.extractDigits(message , getActivity());

                    // With the threshold at 3, messages are still applied up to the fourth
                    // request. Setting the text triggers the TextWatcher, which verifies the PIN
                    // if its length equals pinLength.
                    if (resendCount <= otpRequestThreshold) {
                        pinEditText.setText(code);
                    }
                }
            }
        }
    };

    /**
     * When offline, only a toast is shown and resendCount stays unchanged.
     */
    private void requestPin() {

        if (AppUtils.isNetworkConnected(getActivity())) {
            resendCount++;
            new OtpRequestTask(phoneNumber).execute();

        } else {
            Toaster.showNetworkError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pin_verification_screen, container, false);
        rootView.setBackgroundColor(Color.WHITE);

        // Hides parts of the activity's chrome while this screen shows; nothing in this class
        // shows them again.
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);
        otpRequestThreshold = SharedPrefs.getInt(getActivity(), "dalnolin", "otp_request_threshold", 3);
        wrongAttemptThreshold = SharedPrefs.getInt(getActivity(), "dalnolin", "otp_wrong_attempt_threshold", 3);
        Typeface arial = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF");
        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");


        // The caller must set arguments; without a "number" key, phoneNumber stays null.
        if (getArguments().containsKey("number")) {
            phoneNumber = getArguments().getString("number");
        }

        final CTextView instructionView = rootView.findViewById(R.id.textView_pin_instractioon);
        instructionView.setText(String.format("A PIN has been sent to \n%s", phoneNumber));
        instructionView.setVisibility(View.VISIBLE);

        pinEditText = rootView.findViewById(R.id.edit_my_number);
        pinEditText.setTypeface(arial);

        resendView = rootView.findViewById(R.id.textView_resend);

        // Read before the first request and before the watcher is attached, so every length check
        // uses the stored digit count.
        pinLength = SharedPrefs.getInt(getActivity(), "dalnolin", "opt_no_of_digits", 4);

        // The first request is sent on every view creation and counts toward the resend limit.
        requestPin();


        // Verify the PIN as soon as it has the expected number of digits
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Fires on an exact length only: with pinLength 4, typing the fourth digit starts
                // verification, but pasting five characters does not.
                if (editable.toString().length() == pinLength) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pinEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);



                    // Once wrongAttemptThreshold wrong PINs have come back, a full-length entry is
                    // ignored here.
                    if (wrongAttemptCount < wrongAttemptThreshold) {
                        if (AppUtils.isNetworkConnected(getActivity())) {
                            CTextView instructionView = rootView.findViewById(R.id.textView_pin_instractioon);
                            instructionView.setText("");
                            new PinVerifyTask(phoneNumber, pinEditText.getText().toString()).execute();
                        } else {
                            Toaster.showNetworkError();
                        }
                    }
                }
            }
        });





        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the threshold at 3, the first request plus three resends go through, which
                // takes resendCount from 1 to 4; after that, clicks only show the toast.
                if (resendCount > otpRequestThreshold) {
                    Toaster.showLongToast("You tried your maximum limit of Resend PIN. Please reopen the App.");

                } else {
                    instructionView.setText("");
                    requestPin();
                    resendView.setTextColor(Color.parseColor("#23527c"));
                    // Restore the link color after a short highlight
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            resendView.setTextColor(Color.parseColor("#06ACE8"));
                        }

                    }, 300);
                }
            }
        });
        return rootView;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered through the activity in onCreate, so it is unregistered
        // through the activity as well.
        if(smsReceiver!=null){
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver=null;
        }
    }

    final class OtpRequestTask extends AsyncTask<Object, Void, PinApi.PinResponse> {

        private KProgressHUD progressHud;
        private String phone;

        /**
         * Constructed on the main thread from requestPin, so the HUD shows right away;
         * onPostExecute dismisses it.
         */
        public OtpRequestTask(String phone) {
            progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            progressHud.setCancellable(false);
            progressHud.show();
            this.phone = phone;
        }

        @Override
        protected PinApi.PinResponse doInBackground(Object... params) {
            String mobileNumber = phone;
            // Numbers starting with "017" get an "88" prefix, so "01712345678" becomes
            // "8801712345678"; other numbers are sent unchanged.
            if (phone.startsWith("017"))  mobileNumber = "88" + phone;
            // The app's version code goes with the request as a string.
            return new PinApi().requestPin(mobileNumber, Integer.toString(AppUtils.getVersionCode(getActivity())));

        }

        @Override
        protected void onPostExecute(PinApi.PinResponse response) {

            if (progressHud != null) {
                progressHud.dismiss();
            }

            // A null response, or one arriving after the screen was left, only hides the HUD.
            if (response != null && isAdded()) {
                // A non-200 status shows the server's message in a dismissible warning dialog and
                // does not retry.
                if (response.statusCode == 200) {
                    CTextView instructionView = rootView.findViewById(R.id.textView_pin_instractioon);
                    instructionView.setText("A PIN has been sent to " + phone);
                    instructionView.setTextColor(getResources().getColor(R.color.black));



                } else {
                    SweetAlertDialog sweetDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                    sweetDialog.setTitleText("OTP request");
                    sweetDialog.setContentText(response.message);
                    sweetDialog.setCancelable(true);
                    sweetDialog.showCancelButton(false);
                    sweetDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    });
                    sweetDialog.show();


                }
            }
        }
    }

    final class PinVerifyTask extends AsyncTask<Object, Void, PinVerifier.VerifyResult> {
        private KProgressHUD progressHud;
        private String phone;
        private String pin;

        public PinVerifyTask(String phone, String pin) {

            progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            progressHud.setCancellable(false);
            progressHud.show();
            this.phone = phone;
            this.pin = pin;

        }

        @Override
        protected PinVerifier.VerifyResult doInBackground(Object... params) {

            String mobileNumber = phone;
            // Same "88" prefix rule as in OtpRequestTask.
            if (phone.startsWith("017"))  mobileNumber = "88" + phone;
            return new PinVerifier().verifyPin(mobileNumber, pin, Integer.toString(AppUtils.getVersionCode(getActivity())));
        }

        @Override
        protected void onPostExecute(PinVerifier.VerifyResult result) {

            if (progressHud != null) {
                progressHud.dismiss();
            }

            // A null result only dismisses the HUD; the PIN stays in the field, and the watcher
            // does not fire again until the text changes.
            if (result == null) return;

            if (result.statusCode == 200) {
                // Reads the PIN from the field before the field is cleared a few lines below.
                TextView pinTextView = rootView.findViewById(R.id.textView_verify_pin);
                pinTextView.setText("PIN  "+pinEditText.getText().toString());
                pinEditText.setVisibility(View.INVISIBLE);

                resendView.setVisibility(View.INVISIBLE);
                pinEditText.setText("");
                pinEditText.setEnabled(false);
                // Records the verified state, the PIN and the number under the "dalnolin"
                // preferences, and clears PREF_FIRST_TIME.
                SharedPrefs.saveString(getActivity(), "dalnolin", "is_3g_login_enabled", "yes");
                SharedPrefs.saveBoolean(getActivity(), "dalnolin", "verify", true);
                SharedPrefs.saveString(getActivity(), "dalnolin", "shared_pref_pin", pin);
                SharedPrefs.saveString(getActivity().getApplicationContext(), "dalnolin", "registered_number", phoneNumber);
                SharedPrefs.saveBoolean(getActivity().getApplicationContext(), "dalnolin", "PREF_FIRST_TIME", false);

                SharedPrefs.saveString(getActivity(), "dalnolin", "own_number", phoneNumber);
                SharedPrefs.saveString(getActivity().getApplicationContext(), "dalnolin", "free", freeValue);

                FirebaseMessaging.getInstance().subscribeToTopic("registered");

                // Send the stored FCM instance id to the server once
                boolean onRefreshFcmIIdSaved = SharedPrefs.getBoolean(getActivity(), "dalnolin", "on_refresh_fcm_iid_saved");
                // The flag is set only after the server answers 200, so a failed or skipped upload
                // is tried again on a later successful verification.
                if (!onRefreshFcmIIdSaved) {
                    // The application context, as the screen is replaced below while this runs
                    final Context appContext = getActivity().getApplicationContext();
                    Runnable runnable = new Runnable() {
                        public void run() {

                            // Without a stored token nothing is sent, and the flag stays false.
                            String refreshedToken = SharedPrefs.getString(appContext, "dalnolin", "fcm_device_instance_id", null);
                            if (refreshedToken != null) {
                                DeviceTokenApi tokenApi = new DeviceTokenApi();
                                if (tokenApi.saveDeviceToken(phoneNumber, refreshedToken).statusCode == 200) {
                                    SharedPrefs.saveBoolean(appContext, "dalnolin", "on_refresh_fcm_iid_saved", true);
                                }
                            }
                        }
                    };
                    // A plain thread, so the network call stays off the main thread and is not
                    // tied to this fragment's lifetime.
                    Thread t = new Thread(runnable);
                    t.start();
                }

                Bundle bundle = new Bundle();
                bundle.putString("free", freeValue);

                if (getActivity().getSupportFragmentManager() != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    FragmentGreetings fragment = new FragmentGreetings();
                    fragment.setArguments(bundle);
                    // Replaces this fragment in its own container; commitAllowingStateLoss lets
                    // the commit go through even after the activity's state has been saved.
                    transaction.replace(getId(), fragment);
                    transaction.commitAllowingStateLoss();
                }

            } else if (result.statusCode == 406) {

                // A 406 status marks a wrong PIN, the only case that counts toward the attempt
                // limit.
                wrongAttemptCount++ ;

                // Clearing the field fires the watcher with length 0, which does nothing.
                pinEditText.setText("");
                pinEditText.setCursorVisible(true);
                pinEditText.setSelection(0);

                CTextView instructionView = rootView.findViewById(R.id.textView_pin_instractioon);
                // For example, with the threshold at 3, the first wrong PIN shows "You have 2
                // attempt(s) left."
                instructionView.setText(result.message + "\nPlease enter correct PIN.\n You have " + (wrongAttemptThreshold - wrongAttemptCount) + " attempt(s) left." );
                instructionView.setVisibility(View.VISIBLE);
                instructionView.setTextColor(Color.RED);


                // Exact equality works because the count rises by one per 406 response. Once
                // reached, the field and the resend link are disabled, so no further attempt can
                // be made.
                if (wrongAttemptCount == wrongAttemptThreshold) {
                    pinEditText.setEnabled(false);

                    pinEditText.setVisibility(View.INVISIBLE);
                    resendView.setVisibility(View.GONE);
                    resendView.setEnabled(false);
                    rootView.findViewById(R.id.button_goback).setVisibility(View.VISIBLE);

                    // The only way out after the limit: it replaces this fragment with
                    // RegisterNumberFragment in the same container.
                    rootView.findViewById(R.id.button_goback).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getActivity().getSupportFragmentManager() != null) {
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
                                RegisterNumberFragment fragment = new RegisterNumberFragment();
                                transaction.replace(getId(), fragment);
                                transaction.commitAllowingStateLoss();
                            }
                        }
                    });



                }

            } else {
                // Any other status shows the server's message and leaves the entered PIN in place.
                Toaster.showLongToast(result.message);
            }


        }
    }


}
