/*
 * Shows a payment page in a WebView for buying a bundle stored in PlanDatabase, then reports the
 * payment result and places the purchase. onCreateView hides the host activity's navigation, reads
 * the bundle id and recharge arguments into fields, and loads the recharge URL.
 * PaymentWebViewClient watches finished pages: on the first result page it sends the page's query
 * parameters through RechargeApi on a new thread. After a success page it also starts
 * PurchaseTask, which buys the bundle through PurchasePlanApi and, on status 200, clears the back
 * stack and shows SuccessFragment. The fields set in onCreateView must be filled before any page
 * finishes loading, since both inner classes read them.
 */
package com.bridavio.flextplan.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.model.BundleModel;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.PurchasePlanApi;
import com.bridavio.flextplan.verification.RechargeApi;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.text.DecimalFormat;

@SuppressWarnings("deprecation")
public class PlanBuyFragment extends Fragment {

    private PlanDatabase bundleStore;
    private BundleModel bundleModel;
    private WebView webView;
    /**
     * Set to true by hideChrome; nothing in this class sets it back to false.
     */
    public boolean chromeHidden = false;
    /**
     * Shared by the success and decline branches, and only the value 1 triggers a report, so once
     * either result page has loaded, every later load of either page is ignored.
     */
    private int callbackCount = 0;
    /**
     * Filled only when the arguments contain "recharge_url"; otherwise they stay null and no page
     * is loaded.
     */
    private String myNumber, purchaseNumber, rechargeUrl;
    private boolean giftEnabled;
    private ProgressBar progressBar;
    /**
     * Stays "" unless the arguments carry a "token" key.
     */
    private String token = "";

    /**
     * The bundle is read in onCreateView under the keys "id", "token", "recharge_url",
     * "my_number", "purchase_number" and "is_gift_enabled".
     */
    public static PlanBuyFragment newInstance(Bundle bundle) {

        PlanBuyFragment fragment = new PlanBuyFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Locks the sliding menu through the static HomeActivity.slidingMenu and hides the host's
     * reset, drawer and bottom views. It needs the fragment attached, because getActivity() is
     * dereferenced directly.
     */
    private void hideChrome() {

        HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        chromeHidden = true;
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);

        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);
        // INVISIBLE keeps the back icon's layout space, unlike the GONE views around it, and the
        // icon still gets a click listener that pops one entry immediately.
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getActivity().getSupportFragmentManager() != null) getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.plan_buy_screen, container, false);
        view.setBackgroundColor(Color.WHITE);

        hideChrome();

        progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // getArguments() must be non-null here; the "id" value selects the bundle whose price and
        // allowances PurchaseTask sends later.
        String id = getArguments().getString("id");
        if (getArguments().containsKey("token"))
            token = getArguments().getString("token");
        bundleStore = PlanDatabase.getInstance(getActivity());
        bundleModel = bundleStore.getBundle(id);

        Button button = view.findViewById(R.id.button_api);

        Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");
        button.setTypeface(boldTypeface);

        button.setText("CONFIRM");

        // Re-enables the activity's buy button.
        getActivity().findViewById(R.id.button_buy).setAlpha(1);
        getActivity().findViewById(R.id.button_buy).setEnabled(true);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getActivity().getSupportFragmentManager() == null)
                    return;

                // popBackStack only queues each pop, so the three pops and the replace below run
                // in that order when the manager next executes its pending work.
                FragmentManager fm = getActivity().getSupportFragmentManager();
                fm.popBackStack();
                fm.popBackStack();
                fm.popBackStack();

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in,  R.anim.push_left_out);

                transaction.replace(getId(), SuccessFragment.newInstance(), "success");
                // commitAllowingStateLoss lets the replace go through even if the activity has
                // already saved its state.
                transaction.commitAllowingStateLoss();
            }
        });

        webView = view.findViewById(R.id.webView_buy);
        webView.setWebViewClient(new PaymentWebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSaveFormData(true);
        // JavaScript and geolocation are switched on for whatever page rechargeUrl serves.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);

        if (getArguments().containsKey("recharge_url")) {
            myNumber = getArguments().getString("my_number");
            purchaseNumber = getArguments().getString("purchase_number");
            rechargeUrl = getArguments().getString("recharge_url");
            giftEnabled = getArguments().getBoolean("is_gift_enabled");
            webView.loadUrl(rechargeUrl);
        } else {
            // Without "recharge_url" the WebView stays blank, so no result page can ever load and
            // PurchaseTask never runs.
            Toaster.showLongToast("Recharge Url empty");
        }

        Log.d("TAG1", "PlanBuyFragment onCreateView ends");
        return view;
    }


    private final class PaymentWebViewClient extends WebViewClient {

        /**
         * Every link is loaded into this same WebView, and returning true stops the system from
         * opening it in a browser, so the result pages stay visible to onPageFinished.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Shown at the start of each page and hidden in onPageFinished.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {

            progressBar.setProgress(100);
            progressBar.setVisibility(View.GONE);
            System.out.println("onPageFinished " + url);
            final String amount, merchantTrxId, source, invoice;

            // Only the first load of a result page is reported
            if (url.contains("success.php")) {
                callbackCount++;
                if (callbackCount == 1) {
                    // setAllowUnregisteredParamaters(true) keeps all query parameters; any
                    // parameter that is missing becomes "". For example,
                    // "success.php?amount=100&source=card" yields amount "100", source "card" and
                    // empty transaction_id and invoice.
                    UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
                    urlQuerySanitizer.setAllowUnregisteredParamaters(true);
                    urlQuerySanitizer.parseUrl(url);
                    amount = urlQuerySanitizer.hasParameter("amount") ? urlQuerySanitizer.getValue("amount") : "";
                    merchantTrxId = urlQuerySanitizer.hasParameter("transaction_id") ? urlQuerySanitizer.getValue("transaction_id") : "";
                    source = urlQuerySanitizer.hasParameter("source") ? urlQuerySanitizer.getValue("source") : "";
                    invoice = urlQuerySanitizer.hasParameter("invoice") ? urlQuerySanitizer.getValue("invoice") : "";
                    System.out.println("success " + url);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            RechargeApi rechargeApi = new RechargeApi();
                            // "1" marks a successful payment with an empty error text; the version
                            // code is sent as a decimal string.
                            RechargeApi.RechargeResponse response = rechargeApi.saveRechargeResult(myNumber, amount, merchantTrxId, source, invoice, "1", "", Integer.toString(AppUtils.getVersionCode(getContext())));
                            // Only status 200 produces a toast; any other status is dropped
                            // silently.
                            if (response.statusCode == 200) {
                                // A toast needs the main thread
                                UiThread.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.showShortToast("Status: " + response.statusCode);
                                    }
                                });
                            }
                        }
                    });
                    thread.start();

                    // The purchase starts right after the report thread is launched and does not
                    // wait for it, so both calls run at the same time.
                    PurchaseTask task = new PurchaseTask(myNumber, purchaseNumber);
                    task.execute();
                }
            } else if (url.contains("decline.php")) {
                callbackCount++;
                if (callbackCount == 1) {
                    UrlQuerySanitizer urlQuerySanitizer = new UrlQuerySanitizer();
                    urlQuerySanitizer.setAllowUnregisteredParamaters(true);
                    urlQuerySanitizer.parseUrl(url);
                    amount = urlQuerySanitizer.hasParameter("amount") ? urlQuerySanitizer.getValue("amount") : "";
                    merchantTrxId = urlQuerySanitizer.hasParameter("transaction_id") ? urlQuerySanitizer.getValue("transaction_id") : "";
                    source = urlQuerySanitizer.hasParameter("source") ? urlQuerySanitizer.getValue("source") : "";
                    invoice = urlQuerySanitizer.hasParameter("invoice") ? urlQuerySanitizer.getValue("invoice") : "";
                    // The decline page's "error_msg" parameter is forwarded as the error text, or
                    // "" if it is absent.
                    final String error = urlQuerySanitizer.hasParameter("error_msg") ? urlQuerySanitizer.getValue("error_msg") : "";
                    System.out.println("error " +url);

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            RechargeApi rechargeApi = new RechargeApi();
                            // "0" marks a declined payment; no purchase is started on this branch.
                            RechargeApi.RechargeResponse response = rechargeApi.saveRechargeResult(myNumber, amount, merchantTrxId, source, invoice, "0", error, Integer.toString(AppUtils.getVersionCode(getContext())));
                            if (response.statusCode == 200) {
                                // A toast needs the main thread
                                UiThread.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toaster.showShortToast("Status: " + response.statusCode);
                                    }
                                });
                            }
                        }
                    });
                    thread.start();
                }
            }
            super.onPageFinished(view, url);
        }
    }

    /**
     * Uses the raw AsyncTask type, so doInBackground returns Object and onPostExecute casts it
     * back.
     */
    final class PurchaseTask extends AsyncTask {

        private KProgressHUD progressDialog;
        private String myNumber;
        private String purchaseNumber;

        /**
         * Keeps its own copies of the numbers so that the prefix rewriting in doInBackground
         * leaves the fragment's fields unchanged.
         */
        public PurchaseTask(String myNumber, String purchaseNumber) {
            this.myNumber = myNumber;
            this.purchaseNumber = purchaseNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel("Please wait")
                    .setDetailsLabel("Purchase in progress");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The PIN comes from the "dalnolin" preferences, with "0000" as the fallback when it
            // has never been saved.
            String pin = SharedPrefs.getString(getActivity(), "dalnolin", "shared_pref_pin", "0000");
            // The stored price string is divided by 1.2175; for example, "121.75" gives 100.0,
            // which is formatted as "100.00".
            double priceWithoutVat = Double.parseDouble(bundleModel.priceWithSdVat) / 1.2175;
            // "#.00" always prints two decimals and drops a leading zero, so 0.5 becomes ".50".
            DecimalFormat df = new DecimalFormat("#.00");
            String priceWithoutVatText = df.format(priceWithoutVat);
            String price = df.format(Double.parseDouble(bundleModel.priceWithSdVat));

            // Numbers starting with "017" get "88" prepended, so "01700000000" becomes
            // "8801700000000"; other numbers pass through unchanged.
            myNumber = myNumber.startsWith("017") ? "88" + myNumber : myNumber;
            purchaseNumber = purchaseNumber.startsWith("017") ? "88" + purchaseNumber : purchaseNumber;

            PurchasePlanApi.PurchasePlanResponse purchasePlanResponse;
            // A gift purchase sends the PIN and the recipient number; a normal purchase sends null
            // for both and false for the gift flag.
            if (giftEnabled)
                purchasePlanResponse = new PurchasePlanApi().purchasePlan(myNumber, pin, bundleModel.data, bundleModel.voice, bundleModel.type, bundleModel.sms, bundleModel.validity, price, priceWithoutVatText, giftEnabled, purchaseNumber, null, null, Integer.toString(AppUtils.getVersionCode(getActivity())));
            else
                purchasePlanResponse = new PurchasePlanApi().purchasePlan(myNumber, null, bundleModel.data, bundleModel.voice, bundleModel.type, bundleModel.sms, bundleModel.validity, price, priceWithoutVatText, false, null, null, null, Integer.toString(AppUtils.getVersionCode(getActivity())));

            return purchasePlanResponse;
        }

        @Override
        protected void onPostExecute(Object o) {

            PurchasePlanApi.PurchasePlanResponse purchasePlanResponse = (PurchasePlanApi.PurchasePlanResponse) o;

            // The spinner is dismissed before the result is checked, so it closes on failure as
            // well.
            if (progressDialog != null) progressDialog.dismiss();
            if (purchasePlanResponse.statusCode == 200) {
                // On success the device subscribes to the Firebase topic "gift" or "purchase",
                // depending on the gift flag.
                if (giftEnabled)
                    FirebaseMessaging.getInstance().subscribeToTopic("gift");
                else
                    FirebaseMessaging.getInstance().subscribeToTopic("purchase");

                if (getActivity().getSupportFragmentManager() == null)
                    return;
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The entry count is read once, and each call queues one pop, so every entry
                // present now is removed before the replace below.
                int size = fm.getBackStackEntryCount();
                for (int i = 0; i < size; ++i) {
                    fm.popBackStack();
                }

                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setCustomAnimations(R.anim.push_left_in,  R.anim.push_left_out);

                transaction.replace(getId(), SuccessFragment.newInstance(), "success");
                transaction.commitAllowingStateLoss();
            } else {
                // On any status other than 200, the server's defaultMessage is shown and the
                // screen stays as it is.
                Toaster.showLongToast(purchasePlanResponse.defaultMessage);
            }
        }
    }
}
