/*
 * Asks the server for a recharge page URL for the registered number and amount, then shows that
 * page in a WebView. onCreate hides the host's navigation, and onCreateView configures the WebView
 * and starts a thread that calls RechargeUrlApi, then moves back to the main thread to load the
 * URL or show an error. The lifecycle overrides pause, resume and destroy the WebView together
 * with the fragment.
 */
package com.bridavio.flextplan.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.RechargeUrlApi;
import com.facebook.FacebookSdk;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

@SuppressWarnings("deprecation")
public class PlanRechargeFragment extends Fragment {
    private WebView webView;
    private ProgressBar progressBar;

    /**
     * The amount is stored under "recharge_amount" and read back in onCreateView.
     */
    public static PlanRechargeFragment newInstance(String rechargeAmount) {

        Bundle bundle = new Bundle();
        bundle.putString("recharge_amount", rechargeAmount);

        PlanRechargeFragment fragment = new PlanRechargeFragment();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Runs before this fragment has a view, so it relies on the activity's reset, drawer and
        // bottom views already existing.
        HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.GONE);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.purchase_recharage_layout, container, false);
        view.setBackgroundColor(Color.WHITE);

        progressBar = view.findViewById(R.id.progressBar_rechargeWebView);
        webView = view.findViewById(R.id.webView_buy);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new RechargeWebViewClient());

        // Reads the number from the "dalnolin" preferences through the Facebook SDK's application
        // context; if none is saved, "" is sent.
        final String registeredNumber = SharedPrefs.getString(FacebookSdk.getApplicationContext(), "dalnolin", "registered_number", "");
        // Falls back to "50" when the arguments carry no amount.
        final String amount = getArguments().getString("recharge_amount", "50");

        new Thread(new Runnable() {
            @Override
            public void run() {

                RechargeUrlApi api = new RechargeUrlApi();
                final RechargeUrlApi.RechargeUrlResponse response = api.fetchRechargeUrl(registeredNumber, amount, Integer.toString(AppUtils.getVersionCode(FacebookSdk.getApplicationContext())));
                // A null or empty URL is treated as a server failure; in both branches the
                // progress bar is hidden on the main thread.
                if (response.rechargeUrl != null && !response.rechargeUrl.isEmpty()) {
                    UiThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            webView.loadUrl(response.rechargeUrl);
                            progressBar.setVisibility(View.GONE);
                            Log.e("RechargeUrl", response.rechargeUrl);
                        }
                    });
                } else {
                    UiThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {

                            Toaster.showLongToast("There might be some problem with server. Please try later");
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();

        return view;
    }

    final class RechargeWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load every navigation itself instead of handing it to
         * another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is released only after the fragment's own teardown.
        webView.destroy();
    }

    @Override
    public void onPause() {
        // The page is paused before its timers are stopped; onResume restarts the timers before
        // resuming the page.
        webView.onPause();
        webView.pauseTimers();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }
}
