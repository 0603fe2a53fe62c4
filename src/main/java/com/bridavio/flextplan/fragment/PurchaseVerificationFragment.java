/*
 * Runs a PIN check and a plan purchase on one screen. onCreate starts the SMS retriever and
 * registers smsReceiver. onCreateView reads the arguments, the limits and the plan row, then asks
 * for the first PIN through OtpRequestTask. A PIN of full length, typed or filled in from the SMS,
 * starts PurchaseTask. The counters resendCount and wrongAttemptCount are shared by the tasks, the
 * resend link and the receiver, and they cap how often a PIN may be requested or guessed.
 */
package com.bridavio.flextplan.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bridavio.flextplan.broadcastreceiver.MySMSBroadcastReceiver;
import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.model.BundleModel;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.PinApi;
import com.bridavio.flextplan.verification.PurchasePlanApi;
import com.dalnolin.bridavio.R;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DecimalFormat;

/**
 * Proves the number to buy for the way PinVerificationFragment proves a registration: a PIN is
 * requested for purchase_number and typed or filled from the SMS. The plan is then bought with
 * that PIN; 407 with a recharge url moves on to PlanBuyFragment.
 */
public class PurchaseVerificationFragment extends Fragment {

    private View rootView;
    private EditText pinEditText;
    private CTextView instructionView;
    private CTextView resendView;
    private BundleModel bundleModel;
    private String purchaseNumber, giftNumber;
    private boolean giftEnabled;

    /**
     * pinLength and both thresholds are loaded from preferences in onCreateView, with defaults of
     * 4 digits, 3 and 3, so they are zero until the view exists.
     */
    private int pinLength;
    /**
     * Counts every PIN request that passed the network check, the first one included.
     */
    private int resendCount = 0;
    private int wrongAttemptCount = 0;
    private int otpRequestThreshold;
    private int wrongAttemptThreshold;

    public static PurchaseVerificationFragment newInstance(Bundle bundle) {
        PurchaseVerificationFragment fragment = new PurchaseVerificationFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private MySMSBroadcastReceiver smsReceiver = new MySMSBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
            // The SMS is used only on success and while resendCount has not passed
            // otpRequestThreshold. Its digits go into pinEditText, where the text watcher starts
            // the purchase if their count equals pinLength.
            if (status.getStatusCode() == CommonStatusCodes.SUCCESS && resendCount <= otpRequestThreshold) {
                String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                pinEditText.setText(AppUtils.extractDigits(message, getActivity()));
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start the SMS retriever; a matching message arrives through smsReceiver.
        SmsRetriever.getClient(getActivity()).startSmsRetriever();
        // Only a sender holding the SMS retriever's permission (Play services) reaches it.
        getActivity().registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"),
                "com.google.android.gms.auth.api.phone.permission.SEND", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate on the same activity, so the receiver lives exactly
        // as long as the fragment.
        getActivity().unregisterReceiver(smsReceiver);
    }

    /** Numbers starting with "017" are sent with the "88" prefix, as PinVerificationFragment does. */
    private static String msisdn(String number) {
        // Example: "01712345678" is sent as "8801712345678", while "01812345678" is sent
        // unchanged.
        return number.startsWith("017") ? "88" + number : number;
    }

    /**
     * resendCount grows only when a request is really sent; with no network a toast is shown and
     * the count stays the same.
     */
    private void requestPin() {
        if (AppUtils.isNetworkConnected(getActivity())) {
            resendCount++;
            new OtpRequestTask().execute();
        } else {
            Toaster.showNetworkError();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pin_verification_screen, container, false);
        rootView.setBackgroundColor(Color.WHITE);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);

        purchaseNumber = getArguments().getString("purchase_number");
        giftNumber = getArguments().getString("gift_number");
        giftEnabled = getArguments().getBoolean("is_gift_enabled");
        // The plan row is looked up by the "id" argument and priced later in PurchaseTask.
        bundleModel = PlanDatabase.getInstance(getActivity()).getBundle(getArguments().getString("id"));

        otpRequestThreshold = SharedPrefs.getInt(getActivity(), "dalnolin", "otp_request_threshold", 3);
        wrongAttemptThreshold = SharedPrefs.getInt(getActivity(), "dalnolin", "otp_wrong_attempt_threshold", 3);
        pinLength = SharedPrefs.getInt(getActivity(), "dalnolin", "opt_no_of_digits", 4);

        instructionView = rootView.findViewById(R.id.textView_pin_instractioon);
        instructionView.setVisibility(View.VISIBLE);
        pinEditText = rootView.findViewById(R.id.edit_my_number);
        resendView = rootView.findViewById(R.id.textView_resend);

        // The first PIN is requested as soon as the view is built, which makes resendCount 1
        // before any resend.
        requestPin();

        // Buy as soon as the PIN has the expected number of digits
        pinEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every change, so the purchase starts the moment the text length reaches
                // pinLength, whether typed or filled from the SMS. Clearing the field after a
                // failure gives length 0 and does not buy again.
                if (editable.length() == pinLength) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(pinEditText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        new PurchaseTask(editable.toString()).execute();
                    } else {
                        Toaster.showNetworkError();
                    }
                }
            }
        });

        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Worked limit with the default threshold of 3: the first request makes
                // resendCount 1. Resends at 1, 2 and 3 are allowed and raise it to 4, and the next
                // tap is refused, so at most four PINs are requested.
                if (resendCount > otpRequestThreshold) {
                    Toaster.showLongToast("You tried your maximum limit of Resend PIN. Please reopen the App.");
                } else {
                    requestPin();
                }
            }
        });
        return rootView;
    }

    final class OtpRequestTask extends AsyncTask<Object, Void, PinApi.PinResponse> {

        private KProgressHUD progressHud;

        public OtpRequestTask() {
            // The HUD is built and shown in the constructor, which runs on the caller's thread
            // before execute, so it appears before the request starts and stays until
            // onPostExecute.
            progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            progressHud.setCancellable(false);
            progressHud.show();
        }

        @Override
        protected PinApi.PinResponse doInBackground(Object... params) {
            // Runs off the main thread. The number goes through msisdn, and the app's version code
            // is sent as text.
            return new PinApi().requestPin(msisdn(purchaseNumber), Integer.toString(AppUtils.getVersionCode(getActivity())));
        }

        @Override
        protected void onPostExecute(PinApi.PinResponse response) {
            progressHud.dismiss();
            // Only a 200 changes the instruction text; any other status leaves the text as it is
            // and shows the server's message.
            if (response.statusCode == 200) {
                instructionView.setText("A PIN has been sent to \n" + purchaseNumber);
                instructionView.setTextColor(Color.BLACK);
            } else {
                Toaster.showLongToast(response.message);
            }
        }
    }

    /**
     * Buys the plan for purchase_number with the typed PIN as otpValue, priced as PlanBuyFragment
     * prices it.
     */
    final class PurchaseTask extends AsyncTask<Object, Void, PurchasePlanApi.PurchasePlanResponse> {

        private KProgressHUD progressHud;
        private String pin;

        public PurchaseTask(String pin) {
            progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait").setDetailsLabel("Purchase in progress");
            progressHud.setCancellable(false);
            progressHud.show();
            this.pin = pin;
        }

        @Override
        protected PurchasePlanApi.PurchasePlanResponse doInBackground(Object... params) {
            // The "#.00" pattern always keeps two decimals and drops a leading zero, so 0.5 would
            // become ".50".
            DecimalFormat df = new DecimalFormat("#.00");
            // Example: a priceWithSdVat of "121.75" gives 121.75 / 1.2175 = 100, sent as "100.00",
            // while price is sent as "121.75".
            String priceWithoutVatText = df.format(Double.parseDouble(bundleModel.priceWithSdVat) / 1.2175);
            String price = df.format(Double.parseDouble(bundleModel.priceWithSdVat));
            // The gift number, also passed through msisdn, is sent only when giftEnabled is true.
            // The two arguments after it are always null here.
            return new PurchasePlanApi().purchasePlan(msisdn(purchaseNumber), pin, bundleModel.data, bundleModel.voice, bundleModel.type, bundleModel.sms, bundleModel.validity, price, priceWithoutVatText,
                    giftEnabled, giftEnabled ? msisdn(giftNumber) : null, null, null, Integer.toString(AppUtils.getVersionCode(getActivity())));
        }

        @Override
        protected void onPostExecute(PurchasePlanApi.PurchasePlanResponse response) {
            progressHud.dismiss();
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // On success the device joins the "gift" or "purchase" messaging topic, depending on
            // the kind of purchase. Every back-stack entry is then popped, and this screen is
            // replaced by SuccessFragment without being added to the back stack.
            if (response.statusCode == 200) {
                FirebaseMessaging.getInstance().subscribeToTopic(giftEnabled ? "gift" : "purchase");

                int size = fm.getBackStackEntryCount();
                for (int i = 0; i < size; ++i) {
                    fm.popBackStack();
                }
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                transaction.replace(getId(), SuccessFragment.newInstance(), "success");
                // commitAllowingStateLoss lets the replacement go through even if the activity
                // saved its state while the task ran.
                transaction.commitAllowingStateLoss();

            } else if (response.statusCode == 407 && response.rechargeUrl != null) {
                // Not enough balance: recharge in PlanBuyFragment, which then buys with the proved number.
                Bundle bundle = new Bundle();
                bundle.putString("id", bundleModel.id);
                bundle.putString("recharge_url", response.rechargeUrl);
                bundle.putString("my_number", purchaseNumber);
                // my_number stays the proved buyer, while purchase_number becomes the gift number
                // for a gift, so PlanBuyFragment receives the buyer and the target separately.
                bundle.putString("purchase_number", giftEnabled ? giftNumber : purchaseNumber);
                bundle.putBoolean("is_gift_enabled", giftEnabled);

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                transaction.replace(getId(), PlanBuyFragment.newInstance(bundle));
                // Added to the back stack, so back from PlanBuyFragment returns to this PIN
                // screen.
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();

            } else {
                Toaster.showLongToast(response.message != null ? response.message : response.defaultMessage);
                pinEditText.setText("");
                // purchase_plan refuses a number not proved by the PIN with 403: a wrong PIN.
                // Entry and resend end at the wrong-attempt limit.
                if (response.statusCode == 403 && ++wrongAttemptCount >= wrongAttemptThreshold) {
                    pinEditText.setEnabled(false);
                    resendView.setVisibility(View.GONE);
                }
            }
        }
    }
}
