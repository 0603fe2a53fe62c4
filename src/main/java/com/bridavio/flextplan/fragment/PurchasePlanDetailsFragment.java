/*
 * Runs a plan-detail screen where the user picks internet, talk time, SMS and validity for one
 * plan type, finds the matching row in a local plan table, and then buys it or goes to a
 * verification step. onCreateView loads the bundle named by the "id" argument into selectedBundle,
 * fills four expandable pickers from JSON arrays kept in shared preferences, and wires the buy,
 * gift and offer controls. Each picker click writes its value into selectedBundle, then calls
 * loadSelectedBundle, which re-queries the table and redraws through updateBundleViews, and then
 * updateSavingsOffer, which looks for a larger option with a higher discount. A validity change
 * also works out which options exist for that validity and disables the rest. The buy button
 * checks the numbers and connectivity and hands off to verifyAndPurchase or verifyAndContinue, and
 * PurchaseTask posts the order off the main thread and routes the reply by status code.
 */
package com.bridavio.flextplan.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.bridavio.flextplan.adapter.SelectableListAdapter;
import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.model.BundleModel;
import com.bridavio.flextplan.model.PurchaseModel;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.PurchasePlanApi;
import com.expandable.view.ExpandableView;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.meetme.android.horizontallistview.HorizontalListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * State lives in fields that every listener shares. selectedBundle is the row on screen, the
 * selected* ints mirror its values as numbers, and the *Options lists hold the picker values as
 * strings, so lookups go through String.valueOf on the ints.
 */
public class PurchasePlanDetailsFragment extends Fragment {
    /**
     * Id of the bundle the user has put together. It starts from the "id" argument and is replaced
     * each time loadSelectedBundle finds a matching row. The offer check box switches between this
     * id and offerBundleId.
     */
    String bundleId;
    CheckBox offerCheckBox;
    /**
     * Set only by updateSavingsOffer when it finds a row with a higher discount. A later search
     * that finds nothing does not reset it, so it keeps the last offer's id.
     */
    String offerBundleId;
    /**
     * Read from the "registered_number" preference. Comparing the number field with it sets the
     * CONFIRM or CONTINUE label and picks verifyAndPurchase or verifyAndContinue.
     */
    String registeredNumber;
    /**
     * HUD for the verify step. PurchaseTask has its own field with the same name for the purchase
     * step.
     */
    KProgressHUD progressDialog;
    private FirebaseAnalytics analytics;
    private ScrollView scrollView;
    private View rootView;
    private Button buyButton;
    private SelectableListAdapter talkTimeAdapter;
    private SelectableListAdapter smsAdapter;
    /**
     * selectedTalkTime, selectedInternet, selectedSms and selectedValidity mirror selectedBundle's
     * voice, data, sms and validity as ints. updateBundleViews and updateSavingsOffer find option
     * positions from these ints, not from selectedBundle.
     */
    private int selectedTalkTime;
    CheckBox giftCheckBox;
    EditText mobileNumberInput;
    EditText giftNumberInput;
    /**
     * Positions in talkTimeOptions that have no plan for the current validity and type. Null means
     * none are disabled, and the talk time click listener ignores taps on any listed position.
     */
    private List<Integer> disabledTalkTimeIndices;
    private List<Integer> disabledInternetIndices;
    /**
     * Filled from the "voice" preference array. Entries are compared as strings, so a
     * selectedTalkTime of 300 is found with indexOf("300").
     */
    private ArrayList<String> talkTimeOptions = new ArrayList<>();
    private ArrayList<String> validityOptions = new ArrayList<>();
    private ArrayList<String> internetOptions = new ArrayList<>();
    private int selectedInternet;
    /**
     * Each of the four expandable headers shows its current value through fillData and hosts its
     * picker list, which is added with addContentView.
     */
    private ExpandableView internetView;
    private SelectableListAdapter internetAdapter;
    private int selectedValidity;
    private SelectableListAdapter validityAdapter;
    private List<Integer> disabledSmsIndices;
    private ArrayList<String> smsOptions = new ArrayList<>();
    private ExpandableView talkTimeView;
    private int selectedSms;
    private ExpandableView smsView;
    private ExpandableView validityView;
    // defaults
    private int defaultInternetIndex = 2;
    private int defaultTalkTimeIndex = 3;
    private int defaultSmsIndex = 1;
    /**
     * Shown in brackets in the talk time header. Type "Offnet" maps to "Off Network", "Onnet" to
     * "GP-GP", and any other type to "Any Network".
     */
    private String networkLabel = "GP-GP";
    /**
     * The row on screen. Picker listeners change its voice, data, sms or validity in place before
     * re-querying, so for a moment it can hold a combination that has no row.
     */
    BundleModel selectedBundle;
    private TextView savingsText;
    private TextView totalAmountText;
    /**
     * Loaded only when the arguments mark a return from history, and used only to prefill the gift
     * number.
     */
    private PurchaseModel existingPurchase;
    /**
     * From the "gift_enabled" preference. It decides whether the gift check box is shown and
     * whether the history or "isGift" arguments may turn gift mode on.
     */
    private boolean giftEnabled;
    PlanDatabase repository;
    String pendingValue = "";

    /**
     * Picks the bundle to buy by the state of the offer box, checks the gift field, then opens
     * PurchaseVerificationFragment with the ids, numbers and flags. This fragment stays on the
     * back stack so Back returns to it.
     */
    void openVerification() {
        // With the offer box checked, offerBundleId must hold a valid row id, because
        // selectedBundle.id is read a few lines below.
        selectedBundle = offerCheckBox.isChecked() ? repository.getBundle(offerBundleId) : repository.getBundle(bundleId);
        // Starts as the buyer's own number, so gift_number carries that number when the gift box
        // is off.
        String giftNumber = mobileNumberInput.getText().toString();
        if (giftCheckBox.isChecked()) {
            // Only emptiness is checked here. The 8801 prefix and length rule lives in the buy
            // handler's isInvalidNumber call.
            if (giftNumberInput.getText().toString().length() <= 0) {
                giftNumberInput.setError("Enter Gift Number");
                return;
            }
            giftNumber = giftNumberInput.getText().toString();
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", selectedBundle.id);
        bundle.putString("purchase_number", mobileNumberInput.getText().toString());
        bundle.putString("gift_number", giftNumber);
        bundle.putBoolean("is_gift_enabled", giftCheckBox.isChecked());
        // "1" whenever ApiUrls.buyingForOtherNumber was set by the buy handler for a number other than the
        // registered one.
        bundle.putString("edit", ApiUrls.buyingForOtherNumber ? "1" : "0");
        // commitAllowingStateLoss lets the replace go through even after the activity has saved
        // its state; the transaction is then lost if that saved state is restored.
        if (getActivity().getSupportFragmentManager() != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            // replace uses this fragment's own container id. The "back" tag together with
            // addToBackStack lets Back return to the plan screen.
            ft.replace(getId(), PurchaseVerificationFragment.newInstance(bundle), "back");
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * A success dialog that cannot be cancelled and has no cancel button, so Refresh is the only
     * way out. Refresh re-runs the lookup for the current selection and then the offer search.
     */
    void showUpdateCompletedDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
        sweetAlertDialog.setTitleText("Update Completed!");
        sweetAlertDialog.setContentText("Please Refresh the page to Buy.");
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.showCancelButton(false);
        sweetAlertDialog.setConfirmText("Refresh");
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismissWithAnimation();
                loadSelectedBundle();
                updateSavingsOffer();
            }
        });
        sweetAlertDialog.show();
    }

    /**
     * The arguments must carry "id", the bundle id that onCreateView loads. ApiUrls.fromHistoryKey
     * and "isGift" are optional keys that turn on gift prefill.
     */
    public static PurchasePlanDetailsFragment newInstance(Bundle bundle) {
        PurchasePlanDetailsFragment fragment = new PurchasePlanDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Distinct values of one column for the given validity and the current selectedBundle.type.
     * findMissingIndices compares them position by position with the option lists. An entry that
     * JSONArray cannot return as a string is logged and skipped.
     */
    private List<String> loadColumnValues(String columnName, String validity) {
        List<String> result = new ArrayList<>();
        String query =
                "SELECT DISTINCT "
                        + columnName
                        + " FROM "
                        + ApiUrls.planTable
                        + " WHERE validity = '"
                        + validity
                        + "' AND type = '"
                        + selectedBundle.type
                        + "'";
        JSONArray array = repository.getSortedValues(query, columnName);
        for (int i = 0; i < array.length(); i++) {
            try {
                // Each element is read as text, so a numeric column value such as 1024 comes back
                // as "1024", the same form as the option lists.
                result.add(array.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * For the current validity and type, runs a MAX query on each of voice, data and sms and
     * stores the position of each result in its own option list. The three queries are separate,
     * so the defaults together need not form one existing plan. Example: if MAX(data) returns 2048
     * and internetOptions is ["512","1024","2048"], defaultInternetIndex becomes 2. A maximum that
     * is not in the list gives -1. The option lists must be filled first, or every index is -1.
     */
    private void updateDefaultIndices() {
        String talkTimeQuery =
                "SELECT MAX(voice) as voice FROM "
                        + ApiUrls.planTable
                        + " WHERE validity ='"
                        + selectedBundle.validity
                        + "' AND type ='"
                        + selectedBundle.type
                        + "';";
        // String.valueOf turns whatever getColumnValue returns into text so it can be matched
        // against the string option list.
        defaultTalkTimeIndex = talkTimeOptions.indexOf(String.valueOf(repository.getColumnValue(talkTimeQuery, "voice")));

        String internetQuery =
                "SELECT MAX(data) as data FROM "
                        + ApiUrls.planTable
                        + " WHERE validity ='"
                        + selectedBundle.validity
                        + "' AND type ='"
                        + selectedBundle.type
                        + "';";
        defaultInternetIndex = internetOptions.indexOf(String.valueOf(repository.getColumnValue(internetQuery, "data")));

        String smsQuery =
                "SELECT MAX(sms) as sms FROM "
                        + ApiUrls.planTable
                        + " WHERE validity ='"
                        + selectedBundle.validity
                        + "' AND type ='"
                        + selectedBundle.type
                        + "';";
        defaultSmsIndex = smsOptions.indexOf(String.valueOf(repository.getColumnValue(smsQuery, "sms")));
    }

    /**
     * Builds the talk time picker. It inflates a horizontal list, reloads talkTimeOptions from the
     * "voice" preference array, creates the adapter with the current value checked, and attaches
     * the list to the expandable view. A click on an enabled item writes selectedBundle.voice,
     * then loadSelectedBundle and updateSavingsOffer redraw the whole screen.
     */
    private void initTalkTimeList(final ExpandableView talktimeExpandableView) {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View talktimeContentView = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView talkTimeListView =
                talktimeContentView.findViewById(R.id.hlv_data);

        // the stored JSON array of talk-time values is put into the
        // <code>talkTimeOptions</code> ArrayList
        String talkTimeValues = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin",
                "voice", "");
        try {
            JSONArray arrayOfTalkTimeOptions = new JSONArray(talkTimeValues);
            // The list is a field that outlives the view, so clearing it first keeps a recreated
            // view from doubling its entries.
            if (talkTimeOptions.size() > 0) {
                talkTimeOptions.clear();
            }
            for (int j = 0; j < arrayOfTalkTimeOptions.length(); j++) {
                // get(j).toString() turns every element into text, so 1024 stored as a number and
                // "1024" stored as a string give the same entry.
                talkTimeOptions.add(arrayOfTalkTimeOptions.get(j).toString());
            }
        } catch (JSONException e) {
            // If the stored text does not parse as a JSON array, the exception is logged and
            // talkTimeOptions keeps its earlier contents, because the clear happens only after a
            // successful parse.
            e.printStackTrace();
        }
        // set the initial selected item, activate the state of its checkmark icon and
        // initialises the adapter of the list
        int talkTimeSelectedIndex = talkTimeOptions.indexOf(String.valueOf(selectedTalkTime));
        talkTimeAdapter =
                new SelectableListAdapter(
                        getActivity(), talkTimeOptions, talkTimeSelectedIndex, R.drawable.talktime_check,
                        false);
        talkTimeListView.setAdapter(talkTimeAdapter);
        talkTimeAdapter.notifyDataSetChanged();

        talkTimeListView.setAdapter(talkTimeAdapter);

        // onClick listener for the items of the list
        talkTimeListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView, View view, int position, long id) {

                        // The field is null when every option exists for this validity, and then
                        // every tap is accepted.
                        if (disabledTalkTimeIndices != null) {
                            if (disabledTalkTimeIndices.contains(position)) {
                                return; // exit if user clicks on disabled item
                            }
                        }

                        talkTimeView.collapse();
                        // The option text is parsed as an int, so a non-numeric entry in the
                        // preference array would throw NumberFormatException here.
                        selectedTalkTime = Integer.parseInt(talkTimeOptions.get(position));
                        // Writing the value into selectedBundle before loadSelectedBundle makes
                        // the new talk time part of the lookup query. Data, sms, validity and type
                        // keep their current values.
                        selectedBundle.voice = String.valueOf(selectedTalkTime);

                        talkTimeView.fillData(R.drawable.drawble_talktime,
                                getString(R.string.talk_time),
                                selectedTalkTime + " Mins");

                        // load plan from database and update views
                        loadSelectedBundle();
                        updateSavingsOffer();

                        // updateBundleViews has already set this position from selectedTalkTime,
                        // which equals the tapped value. notifyDataSetChanged then redraws the
                        // check marks.
                        talkTimeAdapter.setSelectedPosition(position);
                        talkTimeAdapter.notifyDataSetChanged();
                    }
                });
        talktimeExpandableView.addContentView(talktimeContentView);
    }

    /**
     * Pushes selectedBundle into the four adapters, the headers, and the savings and total texts.
     * data must parse as an int and priceWithSdVat as a float. The host must be HomeActivity, or
     * the cast at the end throws ClassCastException.
     */
    private void updateBundleViews(boolean planFound) {
        // Positions come from the selected* ints, not from selectedBundle, so callers must refresh
        // those ints first. loadSelectedBundle and the offer listener both do this before calling
        // here.
        int talkTimeSelectedIndex = talkTimeOptions.indexOf(String.valueOf(selectedTalkTime));
        int internetSelectedIndex = internetOptions.indexOf(String.valueOf(selectedInternet));
        int smsSelectedIndex = smsOptions.indexOf(String.valueOf(selectedSms));
        int validitySelectedIndex = validityOptions.indexOf(String.valueOf(selectedValidity));

        internetAdapter.setSelectedPosition(internetSelectedIndex);
        smsAdapter.setSelectedPosition(smsSelectedIndex);
        talkTimeAdapter.setSelectedPosition(talkTimeSelectedIndex);
        validityAdapter.setSelectedPosition(validitySelectedIndex);

        // discount is shown as stored with a percent sign, so "12" becomes "12%".
        savingsText.setText(selectedBundle.discount + "%");
        internetView.fillData(R.drawable.drawable_internet, getString(R.string.internet),
                AppUtils.formatDataSize(Integer.parseInt(selectedBundle.data)));
        // The same three-way mapping as onCreateView.
        networkLabel = selectedBundle.type
                .equals("Offnet") ? "Off Network"
                : selectedBundle.type.equals("Onnet") ? "GP-GP" : "Any Network";
        talkTimeView.fillData(R.drawable.drawble_talktime, getString(R.string.talk_time) + " [" + networkLabel + "]",
                selectedBundle.voice + " Mins");

        smsView.fillData(R.drawable.drawable_savings,
                getString(R.string.sms),
                selectedBundle.sms + " SMS"
        );

        validityView.fillData(R.drawable.drawable_valid,
                getString(R.string.valid),
                selectedBundle.validity + " Days"
        );

        // bundle_price is a format string that gets priceWithSdVat as a float; "199" is passed as
        // 199.0f.
        totalAmountText.setText(String.format(getString(R.string.bundle_price), Float.parseFloat(selectedBundle.priceWithSdVat)));
        ((HomeActivity) getActivity()).showBundle(selectedBundle, planFound);
    }

    /**
     * A number passes only if it has at least 13 characters and starts with "8801". A 13-character
     * text beginning 8801 passes, while an 11-character text fails on length whatever its prefix.
     * A failing field also gets an inline error, so callers only need to restore the buy button.
     */
    private static boolean isInvalidNumber(EditText numberInput) {
        if (numberInput.getText().toString().length() < 13
                || !numberInput.getText().toString().startsWith("8801")) {
            numberInput.setError("Enter correct number");
            return true;
        }
        return false;
    }

    /**
     * Walks largeList from a start position j that only moves forward and records each position
     * whose value differs from the current smallList item. A match moves j past it, except for the
     * last smallList item, which does not break and keeps marking to the end. Example: small
     * ["1","3"], large ["1","2","3","4"]. "1" matches at 0, so j becomes 1. "3" records 1, matches
     * at 2 without breaking, then records 3, giving [1,3]. An empty smallList returns an empty
     * list, so nothing is disabled.
     */
    private static List<Integer> findMissingIndices(List<String> smallList, List<String> largeList) {
        List<Integer> indices = new ArrayList<>();
        // j is the first largeList position not yet matched. Because it never moves back, both
        // lists must be in the same order for a match to be found.
        int j = 0;
        for (int i = 0; i < smallList.size(); i++) {
            for (int k = j; k < largeList.size(); k++) {
                if (smallList.get(i).equals(largeList.get(k))) {
                    // The last smallList item does not break here, so the scan goes on to the end
                    // of largeList and marks every later position as missing.
                    if (i < smallList.size() - 1) {
                        j = k + 1;
                        break;
                    }
                } else {
                    indices.add(k);
                }
            }
        }
        return indices;
    }

    /**
     * Copies the four values from selectedBundle into the ints, then looks for the row with
     * exactly this voice, data, validity, sms and type. On a match the stored row replaces
     * selectedBundle and its id becomes bundleId. With no match the edited selectedBundle stays,
     * still carrying the id, discount and price of the row it came from, and the buy button is
     * dimmed and disabled.
     */
    private void loadSelectedBundle() {
        // parseInt throws NumberFormatException if any of the four fields is not an integer
        // string.
        selectedTalkTime = Integer.parseInt(selectedBundle.voice);
        selectedInternet = Integer.parseInt(selectedBundle.data);
        selectedSms = Integer.parseInt(selectedBundle.sms);
        selectedValidity = Integer.parseInt(selectedBundle.validity);

        String loadQuery =
                "SELECT * FROM "
                        + ApiUrls.planTable
                        + " WHERE voice ='"
                        + selectedBundle.voice
                        + "' AND data ='"
                        + selectedBundle.data
                        + "' AND validity ='"
                        + selectedBundle.validity
                        + "' AND sms ='"
                        + selectedBundle.sms
                        + "' AND type ='"
                        + selectedBundle.type
                        + "';";
        boolean planFound = false;
        // The code reads .id on the result directly, so queryBundle must return a model; a null id
        // means no row matched. On a match the same query runs a second time for the row that is
        // kept.
        if (repository.queryBundle(loadQuery).id != null) {
            // The buy button belongs to the activity layout, not this fragment's view, so it is
            // found through getActivity().
            getActivity().findViewById(R.id.button_buy).setEnabled(true);
            getActivity().findViewById(R.id.button_buy).setAlpha(1);

            selectedBundle = repository.queryBundle(loadQuery);
            bundleId = selectedBundle.id;
            // planFound is true only for a match and reaches HomeActivity.showBundle through
            // updateBundleViews.
            planFound = true;
        } else {
            getActivity().findViewById(R.id.button_buy).setAlpha(0.4f);
            getActivity().findViewById(R.id.button_buy).setEnabled(false);
        }
        updateBundleViews(planFound);
    }

    /**
     * Checks the gift field again, then starts PurchaseTask with the typed number as buyer and, as
     * recipient, either the same text or the gift number. With gift off, mobileNumber and
     * purchaseNumber hold the same text.
     */
    void startPurchase(String verifyToken, String giftRequestTime) {
        String mobileNumber = mobileNumberInput.getText().toString();
        String purchaseNumber = mobileNumberInput.getText().toString();
        if (giftCheckBox.isChecked()) {
            if (giftNumberInput.getText().toString().length() <= 0) {
                giftNumberInput.setError("Enter Gift Number");
                return;
            }
            purchaseNumber = giftNumberInput.getText().toString();
        }
        // execute() gets no arguments because the inputs travel in the task's fields. The task
        // reads selectedBundle and the check boxes when it runs, not when it is created.
        new PurchaseTask(mobileNumber, purchaseNumber, verifyToken, giftRequestTime).execute();
    }

    /**
     * Same pattern as initTalkTimeList, for the "data" preference array. Unlike the other three
     * pickers, its adapter gets true as the last argument, and the header shows the value through
     * AppUtils.formatDataSize.
     */
    private void initInternetList(final ExpandableView internetExpandableView) {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View internetContentView = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView internetListView =
                internetContentView.findViewById(R.id.hlv_data);

        // the stored JSON array of data values is put into the
        // <code>internetOptions</code> ArrayList
        String dataValues = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin",
                "data", "");
        try {
            JSONArray arrayOfDataValues = new JSONArray(dataValues);
            if (internetOptions.size() > 0) {
                internetOptions.clear();
            }
            for (int j = 0; j < arrayOfDataValues.length(); j++) {
                internetOptions.add(arrayOfDataValues.get(j).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // set the initial selected item, activate the state of its checkmark icon and
        // initialises the adapter of the list
        int internetSelectedIndex = internetOptions.indexOf(String.valueOf(selectedInternet));
        internetAdapter =
                new SelectableListAdapter(
                        getActivity(), internetOptions, internetSelectedIndex, R.drawable.data_check, true);

        internetListView.setAdapter(internetAdapter);
        internetAdapter.notifyDataSetChanged();

        internetListView.setAdapter(internetAdapter);

        // onClick listener for the items of the list
        internetListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView, View view, int position, long id) {
                        if (disabledInternetIndices != null) {
                            if (disabledInternetIndices.contains(position)) {
                                return; // exit if user clicks on disabled item
                            }
                        }

                        internetView.collapse();
                        selectedInternet = Integer.parseInt(internetOptions.get(position));
                        internetView.fillData(R.drawable.drawable_internet,
                                getString(R.string.internet),
                                AppUtils.formatDataSize(selectedInternet));
                        // Only data changes before the lookup; the other values come from the
                        // current selectedBundle.
                        selectedBundle.data = String.valueOf(selectedInternet);

                        // load plan from database and update views
                        loadSelectedBundle();

                        updateSavingsOffer();

                        internetAdapter.setSelectedPosition(position);
                        internetAdapter.notifyDataSetChanged();
                    }
                });
        // bind the list to the expandable view
        internetExpandableView.addContentView(internetContentView);
    }

    // searches the next larger internet, talk-time or SMS option whose bundle saves more
    // than the selected one and offers it through the offer check box
    private void updateSavingsOffer() {
        String offerInternet, offerTalkTime, offerSms;
        // Starting positions are those of the current selection. A value missing from its list
        // gives -1, so the first step tries position 0.
        int talkTimeSelectedIndex = talkTimeOptions.indexOf(String.valueOf(selectedTalkTime));
        int internetSelectedIndex = internetOptions.indexOf(String.valueOf(selectedInternet));
        int smsSelectedIndex = smsOptions.indexOf(String.valueOf(selectedSms));

        offerInternet = String.valueOf(selectedInternet);
        offerTalkTime = String.valueOf(selectedTalkTime);
        offerSms = String.valueOf(selectedSms);

        // Placeholder text that is overwritten whenever an offer is found. When none is found it
        // still goes onto the hidden offer box.
        String bundleHeader = " Buy %s and Save s%";
        boolean internetOffered = false;
        boolean talkTimeOffered = false;
        boolean smsOffered = false;
        boolean searching = true;
        String offerSaving = "";

        // Each pass tries one step of internet, then talk time, then SMS. Only that one value
        // changes; the other values come from selectedBundle. The first row whose discount is a
        // larger integer than the selected bundle's discount wins, so internet is preferred within
        // a pass. Each index stops advancing at its list's last position, and the loop ends once
        // all three are there.
        while (searching) {
            // The search ends when all three indices sit at their last position. An empty list has
            // index -1 and size 0, which also counts as finished.
            if (internetSelectedIndex + 1 == internetOptions.size()
                    && talkTimeSelectedIndex + 1 == talkTimeOptions.size()
                    && smsSelectedIndex + 1 == smsOptions.size()) {
                searching = false;
            }
            if (searching) {
                // Once this index reaches the last position the internet step is skipped, while
                // talk time and SMS keep advancing in later passes.
                if (internetSelectedIndex != internetOptions.size() - 1) {
                    internetSelectedIndex++;
                    offerInternet = internetOptions.get(internetSelectedIndex);
                    String internetQuery =
                            "SELECT * FROM "
                                    + ApiUrls.planTable
                                    + " WHERE voice ='"
                                    + selectedBundle.voice
                                    + "' AND data ='"
                                    + offerInternet
                                    + "' AND validity ='"
                                    + selectedBundle.validity
                                    + "' AND sms ='"
                                    + selectedBundle.sms
                                    + "' AND type ='"
                                    + selectedBundle.type
                                    + "';";
                    // Example: the selected bundle's discount is "5" and the next data option
                    // "1024" finds a row with discount "8". Since 8 > 5, offerBundleId takes that
                    // row's id, offerSaving becomes "8" and the search stops. A row with discount
                    // "5", or no row at all, lets the talk time step run in the same pass.
                    BundleModel internetBundle = repository.queryBundle(internetQuery);
                    // discount is parsed with Integer.parseInt on both sides, so a non-integer one in
                    // either row throws NumberFormatException.
                    if ((internetBundle.id != null)
                            && (Integer.parseInt(internetBundle.discount) > Integer.parseInt(selectedBundle.discount))) {
                        offerSaving = internetBundle.discount;
                        offerBundleId = internetBundle.id;

                        // Only one of the three flags ends up true, and it picks the header
                        // wording after the loop.
                        internetOffered = true;
                        talkTimeOffered = false;
                        smsOffered = false;

                        searching = false;
                    }
                }
            }
            if (searching) {
                if (talkTimeSelectedIndex != talkTimeOptions.size() - 1) {
                    talkTimeSelectedIndex++;
                    offerTalkTime = talkTimeOptions.get(talkTimeSelectedIndex);
                    String talkTimeQuery =
                            "SELECT * FROM "
                                    + ApiUrls.planTable
                                    + " WHERE voice ='"
                                    + offerTalkTime
                                    + "' AND data ='"
                                    + selectedBundle.data
                                    + "' AND validity ='"
                                    + selectedBundle.validity
                                    + "' AND sms ='"
                                    + selectedBundle.sms
                                    + "' AND type ='"
                                    + selectedBundle.type
                                    + "';";
                    BundleModel talktimeBundle = repository.queryBundle(talkTimeQuery);
                    // Same test as the internet step with only voice changed. It runs in a pass
                    // only if the internet step found nothing there.
                    if (talktimeBundle.id != null
                            && (Integer.parseInt(talktimeBundle.discount) > Integer.parseInt(selectedBundle.discount))) {
                        offerSaving = talktimeBundle.discount;
                        offerBundleId = talktimeBundle.id;
                        talkTimeOffered = true;
                        internetOffered = false;
                        smsOffered = false;
                        searching = false;
                    }
                }
            }
            if (searching) {
                if (smsSelectedIndex != smsOptions.size() - 1) {
                    smsSelectedIndex++;
                    offerSms = smsOptions.get(smsSelectedIndex);
                    String smsQuery =
                            "SELECT * FROM "
                                    + ApiUrls.planTable
                                    + " WHERE voice ='"
                                    + selectedBundle.voice
                                    + "' AND data ='"
                                    + selectedBundle.data
                                    + "' AND validity ='"
                                    + selectedBundle.validity
                                    + "' AND sms ='"
                                    + offerSms
                                    + "' AND type ='"
                                    + selectedBundle.type
                                    + "';";
                    // The SMS step comes last in each pass and runs only after internet and talk
                    // time found nothing.
                    BundleModel smsBundle = repository.queryBundle(smsQuery);
                    if (smsBundle.id != null
                            && (Integer.parseInt(smsBundle.discount) > Integer.parseInt(selectedBundle.discount))) {
                        offerSaving = smsBundle.discount;
                        offerBundleId = smsBundle.id;
                        searching = false;
                        internetOffered = false;
                        talkTimeOffered = false;
                        smsOffered = true;
                    }
                }
            }
        }

        // The header text depends on which option won. For example, talk time "500" with a saving
        // of "8" gives " Buy 500 Talk-Time and Save 8%".
        if (internetOffered) {
            bundleHeader =
                    " Buy " + AppUtils.formatDataSize(Integer.parseInt(offerInternet)) + " and Save " + offerSaving + "%";
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.VISIBLE);
        } else if (talkTimeOffered) {
            bundleHeader = " Buy " + offerTalkTime + " Talk-Time and Save " + offerSaving + "%";
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.VISIBLE);
        } else if (smsOffered) {
            bundleHeader = " Buy " + offerSms + " SMS and Save " + offerSaving + "%";
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, not GONE, so the offer row keeps its space in the layout.
            rootView.findViewById(R.id.checkBox_content).setVisibility(View.INVISIBLE);
        }

        offerCheckBox.setText(bundleHeader);
        // Each search unchecks the offer box. setChecked(false) fires the offer listener only if
        // the box was checked, and that listener then reloads the row for bundleId.
        offerCheckBox.setChecked(false);
    }

    /**
     * Same pattern with the "sms" preference array. After a click this picker collapses last, once
     * the screen is redrawn, while the talk time and internet pickers collapse first.
     */
    private void initSmsList(final ExpandableView smsExpandableView) {
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View smsContentView = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView smsListView =
                smsContentView.findViewById(R.id.hlv_data);

        // the stored JSON array of SMS values is put into the
        // <code>smsOptions</code> ArrayList
        String smsValues = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin",
                "sms", "");
        try {
            JSONArray arrayOfSmsValues = new JSONArray(smsValues);
            if (smsOptions.size() > 0) {
                smsOptions.clear();
            }
            for (int j = 0; j < arrayOfSmsValues.length(); j++) {
                smsOptions.add(arrayOfSmsValues.get(j).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // set the initial selected item, activate the state of its checkmark icon and
        // initialises the adapter of the list
        int smsSelectedIndex = smsOptions.indexOf(String.valueOf(selectedSms));
        smsAdapter =
                new SelectableListAdapter(
                        getActivity(), smsOptions, smsSelectedIndex, R.drawable.sms_check,
                        false);
        smsListView.setAdapter(smsAdapter);
        smsAdapter.notifyDataSetChanged();

        // onClick listener for the items of the list
        smsListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView, View view, int position, long id) {
                        if (disabledSmsIndices != null) {
                            if (disabledSmsIndices.contains(position)) {
                                return; // exit if user clicks on disabled item
                            }
                        }

                        selectedSms = Integer.parseInt(smsOptions.get(position));

                        selectedBundle.sms = String.valueOf(selectedSms);

                        smsView.fillData(R.drawable.drawable_sms,
                                getString(R.string.sms),
                                selectedSms + " SMS"
                        );
                        // load plan from database and update views
                        loadSelectedBundle();
                        updateSavingsOffer();

                        smsAdapter.setSelectedPosition(position);
                        smsAdapter.notifyDataSetChanged();
                        smsView.collapse();
                    }
                });
        smsExpandableView.addContentView(smsContentView);
    }

    /**
     * Builds the validity picker and, for the bundle's validity and type, disables the internet,
     * talk time and SMS options that no plan offers. It must run after the other three init
     * methods, because it reads their option lists and calls setDisabledPositions on their
     * adapters.
     */
    private void initValidityList(final ExpandableView validityExpandableView) {
        // inflate list view
        LayoutInflater inflater =
                (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View validityContentView = inflater.inflate(R.layout.view_content_internet, null);

        final HorizontalListView validityListView =
                validityContentView.findViewById(R.id.hlv_data);

        // the stored JSON array of validity values is put into the
        // <code>validityOptions</code> ArrayList
        String validityValues = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin",
                "validity", "");
        try {
            JSONArray arrayOfValidityValues = new JSONArray(validityValues);
            if (validityOptions.size() > 0) {
                validityOptions.clear();
            }
            for (int j = 0; j < arrayOfValidityValues.length(); j++) {
                validityOptions.add(arrayOfValidityValues.get(j).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // set the initial selected item, activate the state of its checkmark icon and
        // initialises the adapter of the list
        int validityIndex = validityOptions.indexOf(String.valueOf(selectedValidity));
        validityAdapter =
                new SelectableListAdapter(
                        getActivity(), validityOptions, validityIndex, R.drawable.validity_check,
                        false);
        validityListView.setAdapter(validityAdapter);
        validityAdapter.notifyDataSetChanged();

        updateDefaultIndices();

        // data check
        List<String> dataList = loadColumnValues("data", validityOptions.get(validityIndex));
        // Equal sizes are taken to mean that every option exists, and the disabled list is
        // cleared. Only a size difference triggers the comparison.
        if (dataList.size() != internetOptions.size()) {
            disabledInternetIndices = findMissingIndices(dataList, internetOptions);
            // When the comparison finds nothing, the field holds an empty list and the adapter is
            // not called.
            if (disabledInternetIndices.size() > 0) {
                // set disabled indexes
                internetAdapter.setDisabledPositions(disabledInternetIndices);
            }
        } else {
            disabledInternetIndices = null;
            internetAdapter.setDisabledPositions(disabledInternetIndices);
        }

        // voice (talk-time) check
        List<String> voiceList = loadColumnValues("voice", validityOptions.get(validityIndex));
        if (voiceList.size() != talkTimeOptions.size()) {
            disabledTalkTimeIndices = findMissingIndices(voiceList, talkTimeOptions);

            if (disabledTalkTimeIndices.size() > 0) {
                // set disabled indexes
                talkTimeAdapter.setDisabledPositions(disabledTalkTimeIndices);
            }
        } else {
            disabledTalkTimeIndices = null;
            talkTimeAdapter.setDisabledPositions(disabledTalkTimeIndices);
        }

        // SMS check
        List<String> smsList = loadColumnValues("sms", validityOptions.get(validityIndex));
        if (smsList.size() != smsOptions.size()) {
            disabledSmsIndices = findMissingIndices(smsList, smsOptions);
            if (disabledSmsIndices.size() > 0) {
                // set disabled indexes
                smsAdapter.setDisabledPositions(disabledSmsIndices);
            }
        } else {
            disabledSmsIndices = null;
            smsAdapter.setDisabledPositions(disabledSmsIndices);
        }

        // onClick listener for the items of the list
        validityListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> adapterView, View view, int position, long id) {
                        // The new validity goes into selectedBundle.validity first, because
                        // updateDefaultIndices and loadColumnValues build their queries from
                        // selectedBundle.
                        selectedValidity = Integer.parseInt(validityOptions.get(position));

                        selectedBundle.validity = String.valueOf(selectedValidity);
                        updateDefaultIndices();

                        // data check
                        List<String> dataList = loadColumnValues("data", validityOptions.get(position));
                        if (dataList.size() != internetOptions.size()) {
                            disabledInternetIndices = findMissingIndices(dataList, internetOptions);
                            if (disabledInternetIndices.size() > 0) {
                                // set disabled indexes
                                internetAdapter.setDisabledPositions(disabledInternetIndices);

                                // if the current selection is now disabled, fall back to the default index
                                if (disabledInternetIndices.contains(
                                        internetOptions.indexOf(selectedBundle.data))) {
                                    // Example: "512" is selected and 512 is missing for the new
                                    // validity. The picker jumps to defaultInternetIndex, the
                                    // position of this validity's MAX(data). A default of -1 would
                                    // make internetOptions.get throw. The membership test uses
                                    // selectedBundle.data text as stored.
                                    internetAdapter.setSelectedPosition(defaultInternetIndex);
                                    selectedInternet =
                                            Integer.parseInt(internetOptions.get(defaultInternetIndex));
                                    selectedBundle.data = internetOptions.get(defaultInternetIndex);
                                }
                            }
                        } else {
                            // When every option is available, the current selection is kept
                            // unchanged.
                            disabledInternetIndices = null;
                            internetAdapter.setDisabledPositions(disabledInternetIndices);
                        }

                        // voice (talk-time) check
                        List<String> voiceList = loadColumnValues("voice", validityOptions.get(position));
                        if (voiceList.size() != talkTimeOptions.size()) {
                            disabledTalkTimeIndices = findMissingIndices(voiceList, talkTimeOptions);

                            if (disabledTalkTimeIndices.size() > 0) {
                                // set disabled indexes
                                talkTimeAdapter.setDisabledPositions(disabledTalkTimeIndices);

                                // if the current selection is now disabled, fall back to the default index
                                if (disabledTalkTimeIndices.contains(
                                        talkTimeOptions.indexOf(selectedBundle.voice))) {
                                    // Same fallback for talk time: selection, int and
                                    // selectedBundle.voice all move to defaultTalkTimeIndex.
                                    talkTimeAdapter.setSelectedPosition(defaultTalkTimeIndex);
                                    selectedTalkTime =
                                            Integer.parseInt(talkTimeOptions.get(defaultTalkTimeIndex));
                                    selectedBundle.voice = talkTimeOptions.get(defaultTalkTimeIndex);
                                }
                            }
                        } else {
                            disabledTalkTimeIndices = null;
                            talkTimeAdapter.setDisabledPositions(disabledTalkTimeIndices);
                        }

                        // SMS check
                        List<String> smsList = loadColumnValues("sms", validityOptions.get(position));
                        if (smsList.size() != smsOptions.size()) {
                            disabledSmsIndices = findMissingIndices(smsList, smsOptions);
                            if (disabledSmsIndices.size() > 0) {
                                // set disabled indexes
                                smsAdapter.setDisabledPositions(disabledSmsIndices);

                                // if the current selection is now disabled, fall back to the default index
                                if (disabledSmsIndices.contains(smsOptions.indexOf(selectedBundle.sms))) {
                                    // Same fallback for SMS using defaultSmsIndex.
                                    smsAdapter.setSelectedPosition(defaultSmsIndex);
                                    selectedSms = Integer.parseInt(smsOptions.get(defaultSmsIndex));
                                    selectedBundle.sms = smsOptions.get(defaultSmsIndex);
                                }
                            }
                        } else {
                            disabledSmsIndices = null;
                            smsAdapter.setDisabledPositions(disabledSmsIndices);
                        }

                        // Validity has no disabled positions of its own, so the tapped position is
                        // always selected.
                        validityAdapter.setSelectedPosition(position);

                        // load plan from database and update views
                        loadSelectedBundle();
                        // The defaults are column maxima picked one by one, so the reset
                        // combination may still have no row; loadSelectedBundle then leaves the
                        // buy button disabled.
                        updateSavingsOffer();
                        validityView.collapse();
                    }
                });
        // bind the list to the expandable view
        validityExpandableView.addContentView(validityContentView);
    }

    /**
     * Sends verify_me on a new thread. The reply dismisses the progress HUD and, on success,
     * goes on to startPurchase with the server's verify token.
     */
    private void verifyAndPurchase() {
        // The HUD goes into the fragment field rather than a local variable, so code outside this
        // method can reach it. Each call replaces the earlier reference.
        progressDialog =
                KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setDetailsLabel("Verifying");
        // Not cancellable, so a back press or outside tap cannot dismiss it while the request
        // runs.
        progressDialog.setCancellable(false);
        progressDialog.show();
        new Thread(
                new VerifyMeRunnable(this))
                .start();
    }

    /**
     * Sends verify_me_proxy on a new thread. The reply dismisses the progress HUD and, on
     * success, goes on to openVerification.
     */
    private void verifyAndContinue() {
        // Same HUD setup as verifyAndPurchase and the same progressDialog field. A second call
        // before the first finishes overwrites the reference to the first HUD.
        progressDialog =
                KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel("Please wait")
                        .setDetailsLabel("Verifying");
        progressDialog.setCancellable(false);
        progressDialog.show();
        new Thread(
                new VerifyMeProxyRunnable(this))
                .start();
    }

    /**
     * Analytics is obtained before any view exists, so the buy listener created later can log to
     * it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * Order matters here. The pickers need selectedBundle and the selected* ints, and
     * initValidityList needs the other three adapters. updateDefaultIndices, loadSelectedBundle
     * and updateSavingsOffer run after every listener is attached, so the first redraw and the
     * first offer search see finished views.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // inflate layout for this fragment
        rootView = inflater.inflate(R.layout.new_plan_detals, container, false);

        rootView.setBackgroundColor(Color.WHITE);

        // Touches the static sliding menu on HomeActivity and the activity's own footer and icons:
        // drawer shown, reset and back hidden while this screen is up.
        HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.GONE);
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);

        scrollView = rootView.findViewById(R.id.scrollable_details);
        internetView = rootView.findViewById(R.id.internet_expandable_view);
        talkTimeView = rootView.findViewById(R.id.talktime_expandable_view);
        smsView = rootView.findViewById(R.id.sms_expandable_view);
        validityView = rootView.findViewById(R.id.valid_expandable_view);
        offerCheckBox = rootView.findViewById(R.id.checkBox_plan_offer);

        TextView savingsTitleText =
                rootView.findViewById(R.id.textView_savings_title);
        TextView totalAmountTitleText =
                rootView.findViewById(R.id.textView_total_title);
        TextView mobileNoTitleText = rootView.findViewById(R.id.textView_mobile_no);
        final TextView giftNoTitleText =
                rootView.findViewById(R.id.textView_gift_mobile_no);

        // The whole "*Conditions Apply" text is one clickable, underlined, colored span. A tap
        // opens the terms dialog with the offers_url preference, or the given default when none is
        // stored.
        SpannableString spannableString = new SpannableString("*Conditions Apply");
        ClickableSpan clickableSpan =
                new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        if (getActivity().getSupportFragmentManager() != null) {
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            String offersUrl = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin",
                                    "offers_url", "https://offers.example/offers");

                            DialogTrems termsDialog = DialogTrems.newInstance(offersUrl);
                            termsDialog.show(fm, "dialog");
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                };
        spannableString.setSpan(clickableSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(
                new ForegroundColorSpan(AppUtils.getColorCompat(getActivity(), R.color.top_bar_color)),
                0,
                spannableString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        final TextView termsText = rootView.findViewById(R.id.CTextView_terms);
        termsText.setText(spannableString);
        // LinkMovementMethod is what routes taps to the ClickableSpan. The transparent highlight
        // stops the span from flashing a color on tap.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setHighlightColor(Color.TRANSPARENT);

        // Found through getActivity() because the button is in the activity layout. This fragment
        // sets its label and fonts and replaces its click listener.
        buyButton = getActivity().findViewById(R.id.button_buy);

        repository = PlanDatabase.getInstance(getActivity());
        savingsText = rootView.findViewById(R.id.textView_savings_amount);
        totalAmountText = rootView.findViewById(R.id.textView_total_amount);

        giftCheckBox = rootView.findViewById(R.id.checkBox_gift);
        giftNumberInput = rootView.findViewById(R.id.editText_gift_no);
        mobileNumberInput = rootView.findViewById(R.id.editText_mobile_no);

        // getArguments() must be non-null and hold "id", and getBundle must return a row whose
        // four fields are integer strings, or onCreateView stops with an exception below.
        bundleId = getArguments().getString("id");
        selectedBundle = repository.getBundle(bundleId);

        selectedTalkTime = Integer.parseInt(selectedBundle.voice);
        selectedInternet = Integer.parseInt(selectedBundle.data);
        selectedSms = Integer.parseInt(selectedBundle.sms);
        selectedValidity = Integer.parseInt(selectedBundle.validity);

        internetView.fillData(R.drawable.drawable_internet,
                getString(R.string.internet),
                AppUtils.formatDataSize(selectedInternet));

        networkLabel = selectedBundle.type
                .equals("Offnet") ? "Off Network"
                : selectedBundle.type.equals("Onnet") ? "GP-GP" : "Any Network";

        talkTimeView.fillData(R.drawable.drawble_talktime,
                getString(R.string.talk_time) + " [" + networkLabel + "]",
                String.valueOf(selectedTalkTime) + " Mins");

        smsView.fillData(R.drawable.drawable_savings,
                getString(R.string.sms),
                String.valueOf(selectedSms) + " SMS"
        );

        validityView.fillData(R.drawable.drawable_valid,
                getString(R.string.valid),
                String.valueOf(selectedValidity) + " Days"
        );

        // Talk time, internet and SMS must be built before initValidityList, which reads their
        // option lists and adapters.
        initTalkTimeList(talkTimeView);
        initInternetList(internetView);
        initSmsList(smsView);
        initValidityList(validityView);

        // Switches selectedBundle between the offered row and the configured one by id, without
        // re-querying by value. updateBundleViews is told that a plan was found in both cases.
        offerCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // offerBundleId is set by updateSavingsOffer, which also shows the offer
                        // row, so a checked box refers to the last offer found.
                        if (isChecked) {
                            selectedBundle = repository.getBundle(offerBundleId);
                        } else {
                            selectedBundle = repository.getBundle(bundleId);
                        }
                        selectedTalkTime = Integer.parseInt(selectedBundle.voice);
                        selectedInternet = Integer.parseInt(selectedBundle.data);
                        selectedSms = Integer.parseInt(selectedBundle.sms);
                        selectedValidity = Integer.parseInt(selectedBundle.validity);
                        updateBundleViews(true);
                        // Runs after the redraw. It changes nothing on screen, only the fallback
                        // positions used on the next validity change.
                        updateDefaultIndices();
                    }
                });

        // Fonts are loaded from assets on every onCreateView; createFromAsset throws if a file is
        // missing.
        Typeface arialFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ARIAL.TTF");
        Typeface arialBoldFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/ARIALBD.TTF");

        savingsText.setTypeface(arialBoldFont);
        totalAmountText.setTypeface(arialFont);
        giftNoTitleText.setTypeface(arialFont);
        mobileNoTitleText.setTypeface(arialFont);
        totalAmountTitleText.setTypeface(arialFont);
        savingsTitleText.setTypeface(arialBoldFont);
        TextView giftAlertText = rootView.findViewById(R.id.textview_footer_gift_alert);
        giftAlertText.setTypeface(arialBoldFont);

        // Starts as CONFIRM because the number field is filled with the registered number below.
        // The text watcher switches the label to CONTINUE when the text differs.
        buyButton.setText("CONFIRM");

        Typeface telenorBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");
        buyButton.setAlpha(1.0f);
        buyButton.setEnabled(true);
        buyButton.setTypeface(telenorBoldFont);

        giftCheckBox.setTypeface(arialFont);
        giftNumberInput.setTypeface(arialFont);
        mobileNumberInput.setTypeface(arialFont);

        giftNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mobileNumberInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        registeredNumber = SharedPrefs.getString(getActivity(), "dalnolin", "registered_number", "");

        // Set before the number watcher is attached, so this setText neither applies the "88" rule
        // nor relabels the button.
        mobileNumberInput.setText(registeredNumber);
        // Returning false leaves the IME action to the default handling, under which Done closes
        // the keyboard.
        mobileNumberInput.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });

        giftNumberInput.setOnEditorActionListener(
                new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });

        // The gift field starts as "88" with the cursor at the end. The watcher below resets the
        // whole field to "88" whenever its text stops starting with "88", so deleting one of those
        // digits discards everything typed after them.
        giftNumberInput.setText("88");
        Selection.setSelection(giftNumberInput.getText(), giftNumberInput.getText().length());

        giftNumberInput.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        // setText inside afterTextChanged runs this watcher once more. The new
                        // text starts with "88", so it stops there.
                        if (!s.toString().startsWith("88")) {
                            giftNumberInput.setText("88");
                            Selection.setSelection(
                                    giftNumberInput.getText(), giftNumberInput.getText().length());
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

        // Both the field and the edit icon give it focus, move the cursor to the end and open the
        // keyboard. Each listener repeats the same steps.
        mobileNumberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mobileNumberInput.setCursorVisible(true);
                mobileNumberInput.setFocusable(true);
                mobileNumberInput.setSelected(true);
                mobileNumberInput.setBackgroundResource(R.drawable.edittext_comment_shape);
                mobileNumberInput.requestFocus();
                mobileNumberInput.setSelection(mobileNumberInput.getText()
                        .toString().length());
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mobileNumberInput, 0);
            }

        });

        rootView.findViewById(R.id.imageView_edit_my_number).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                mobileNumberInput.setCursorVisible(true);
                mobileNumberInput.setFocusable(true);
                mobileNumberInput.setSelected(true);
                mobileNumberInput.setBackgroundResource(R.drawable.edittext_comment_shape);
                mobileNumberInput.requestFocus();
                mobileNumberInput.setSelection(mobileNumberInput.getText()
                        .toString().length());
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mobileNumberInput, 0);
            }
        });
        giftEnabled = SharedPrefs.getBoolean(getActivity().getApplicationContext(), "dalnolin", "gift_enabled");
        if (giftEnabled) {
            giftCheckBox.setVisibility(View.VISIBLE);
        } else {
            giftCheckBox.setVisibility(View.GONE);
        }
        // Checking gift shows the gift field, its title and the alert, scrolls to the bottom,
        // resets the buyer number to the registered one and locks it. Unchecking hides them,
        // scrolls to the top and unlocks the buyer number, but keeps any text in the gift field.
        giftCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        rootView.findViewById(R.id.content_gift_alert).setVisibility(
                                isChecked ? View.VISIBLE : View.GONE);
                        giftNumberInput.setEnabled(isChecked);
                        giftNumberInput.setVisibility(
                                isChecked ? View.VISIBLE : View.INVISIBLE);
                        giftNoTitleText.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);

                        // post waits until the visibility changes are laid out, so fullScroll
                        // measures the new content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(isChecked ? View.FOCUS_DOWN : View.FOCUS_UP);
                            }
                        });

                        mobileNumberInput.setCursorVisible(false);
                        if (isChecked) {
                            // Re-reading the preference makes a gift start from the registered
                            // number even if the field had been edited.
                            registeredNumber = SharedPrefs.getString(getActivity(), "dalnolin",
                                    "registered_number", "");
                            mobileNumberInput.setText(registeredNumber);
                        }
                        // The buyer field can be edited only while gift is off.
                        mobileNumberInput.setEnabled(!isChecked);
                    }
                });

        // A stored purchase whose number and purchaseNumber differ is reopened as a gift.
        // performClick runs the gift listener, then the gift field gets purchaseNumber, with "88"
        // added in front if missing.
        if (getArguments().containsKey(ApiUrls.fromHistoryKey)) {

            if (getArguments().getBoolean(ApiUrls.fromHistoryKey)) {
                existingPurchase = repository.getPurchase(bundleId);

                if (existingPurchase != null) {
                    if (!existingPurchase.number.equals(existingPurchase.purchaseNumber)) {
                        if (giftEnabled) {
                            if (giftCheckBox.getVisibility() == View.VISIBLE) {
                                // performClick runs the gift listener, so that listener must
                                // already be attached, as it is above.
                                giftCheckBox.performClick();
                                // A stored purchaseNumber that does not start with "88" gets it in
                                // front, and one that does is kept. Either way the text passes the
                                // gift watcher.
                                giftNumberInput.setText(existingPurchase.purchaseNumber.startsWith("88") ? existingPurchase.purchaseNumber : ("88" + existingPurchase.purchaseNumber));
                                Selection.setSelection(giftNumberInput.getText(), giftNumberInput.getText().length());
                            }
                        }
                    }
                }
            }
        } else if (getArguments().containsKey("isGift")) {
            // Only the presence of the key counts; its value is never read. setChecked on an
            // unchecked box fires the gift listener just as a click would.
            if (giftEnabled) {
                giftCheckBox.setChecked(true);
            }
        }

        // Attached last so the earlier setText calls do not trigger it. From here on, text that
        // does not start with "88" is reset to "88", and the label shows CONFIRM for the
        // registered number and CONTINUE for anything else.
        mobileNumberInput.addTextChangedListener(
                new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        if (!s.toString().startsWith("88")) {
                            mobileNumberInput.setText("88");
                            Selection.setSelection(
                                    mobileNumberInput.getText(), mobileNumberInput.getText().length());
                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // onTextChanged runs before afterTextChanged, so when text is reset the
                        // label is first set from the rejected text and then again from "88".
                        if (s.toString().equals(registeredNumber)) {
                            buyButton.setText("CONFIRM");
                        } else {
                            buyButton.setText("CONTINUE");
                        }
                    }
                });

        // Checks run in this order: analytics event, buyer number, gift number if gift is on,
        // same-number guard, mobile data for gifts, any connectivity, and finally the registered
        // number picks the verify path. Later returns leave the button enabled, since it is
        // restored right after the number checks.
        buyButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle params = new Bundle();
                        params.putString(FirebaseAnalytics.Param.ITEM_ID, view.getId() + "");
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BtnContinue-Details");
                        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        // The button is dimmed during validation and restored on every path out of
                        // it.
                        buyButton.setAlpha(0.4f);
                        buyButton.setEnabled(false);
                        if (isInvalidNumber(mobileNumberInput)) {
                            buyButton.setEnabled(true);
                            buyButton.setAlpha(1.0f);
                            return;
                        }
                        if (giftCheckBox.isChecked() && isInvalidNumber(giftNumberInput)) {
                            buyButton.setEnabled(true);
                            buyButton.setAlpha(1.0f);
                            return;
                        }
                        buyButton.setEnabled(true);
                        buyButton.setAlpha(1.0f);

                        // Chooses the bundle to buy by the offer box before the remaining checks.
                        // PurchaseTask later reads this choice from selectedBundle.
                        selectedBundle = offerCheckBox.isChecked() ? repository.getBundle(offerBundleId) : repository.getBundle(bundleId);

                        registeredNumber = SharedPrefs.getString(getActivity(), "dalnolin",
                                "registered_number", "");
                        // This handler only ever sets the shared ApiUrls flag to true.
                        // openVerification reads it for the "edit" value.
                        if (!registeredNumber.equals(mobileNumberInput.getText().toString())) {
                            ApiUrls.buyingForOtherNumber = true;
                            InputMethodManager imm =
                                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mobileNumberInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        // Compares the two fields as text. If both hold the same number, a toast
                        // is the only feedback and nothing else runs.
                        if (giftNumberInput.isEnabled() && mobileNumberInput.getText().toString().equals(
                                giftNumberInput.getText().toString())) {
                            Toaster.showLongToast(getString(R.string.str_msg_gift_sender_receiver_same_number_error));
                            return;
                        }
                        if (giftCheckBox.isChecked()) {
                            ConnectivityManager cm =
                                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                            // getActiveNetworkInfo can return null when no network is up, which
                            // the null test on the next line covers.
                            NetworkInfo info = cm.getActiveNetworkInfo();
                            // A gift needs an active mobile data connection; Wi-Fi alone shows the
                            // settings prompt.
                            boolean isInternet = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
                            if (!isInternet) {

                                final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                sweetAlertDialog.setCustomImage(R.drawable.ic_placeholder_img);
                                sweetAlertDialog.setTitleText(getString(R.string.str_dialog_title_use_gp_internet));
                                sweetAlertDialog.setContentText(getString(R.string.str_dialog_body_use_gp_internet_for_gift));
                                sweetAlertDialog.setCancelable(true);
                                sweetAlertDialog.showCancelButton(false);
                                sweetAlertDialog.setConfirmText(getString(R.string.str_btn_label_go_to_settings));
                                sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        // Opens the general settings screen, not a particular
                                        // network page.
                                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                                        dialog.dismissWithAnimation();
                                    }
                                });

                                sweetAlertDialog.show();
                                return;
                            }
                        }
                        // Runs for gifts too, after the mobile data check. AppUtils decides what
                        // counts as connected.
                        if (!AppUtils.isNetworkConnected(getActivity())) {

                            final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                            sweetAlertDialog.setCustomImage(R.drawable.ic_placeholder_img);
                            sweetAlertDialog.setTitleText(getString(R.string.str_dialog_title_no_internet));
                            sweetAlertDialog.setContentText(getString(R.string.str_dialog_body_turn_on_internet));
                            sweetAlertDialog.setCancelable(true);
                            sweetAlertDialog.showCancelButton(true);
                            sweetAlertDialog.setCancelText("Cancel");
                            sweetAlertDialog.setConfirmText(getString(R.string.str_btn_label_go_to_settings));
                            sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                                    dialog.dismissWithAnimation();
                                }
                            });

                            sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dialog) {
                                    dialog.dismissWithAnimation();
                                }
                            });
                            sweetAlertDialog.show();
                            return;
                        }
                        // The registered number goes to verify-and-purchase and any other number
                        // to verify-and-continue. The second test is the exact negation of the
                        // first, so exactly one of the two runs.
                        if (registeredNumber.equals(mobileNumberInput.getText().toString())) {
                            verifyAndPurchase();
                            return;
                        }
                        if (!registeredNumber.equals(mobileNumberInput.getText().toString())) {
                            verifyAndContinue();
                        }
                    }
                });

        // A tap on the scroll content hides the keyboard. The null check covers a missing input
        // method service.
        rootView.findViewById(R.id.scroll_ontent_details).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        InputMethodManager manager =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (manager != null) {
                            manager.hideSoftInputFromWindow(mobileNumberInput.getWindowToken(), 0);
                        }
                    }
                });

        updateDefaultIndices();

        // load plan from database
        loadSelectedBundle();

        // The first offer search runs after the starting plan is loaded, so the offer row and
        // offerBundleId match the bundle on screen.
        updateSavingsOffer();
        return rootView;
    }

    /**
     * Runs on both hide and show, and either way restores the activity's buy button to enabled and
     * full opacity.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        buyButton.setEnabled(true);
        buyButton.setAlpha(1.0f);
    }

    /**
     * Subscribes to the "purchase_details4" messaging topic each time the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        FirebaseMessaging.getInstance().subscribeToTopic("purchase_details4");
    }

    /**
     * Untyped AsyncTask. onPreExecute shows its own HUD, doInBackground builds the prices and
     * calls PurchasePlanApi.purchasePlan off the main thread, and onPostExecute casts the result
     * and routes by statusCode: 200 success, 407 balance, 403 verification, 408 update prompt,
     * anything else a default message. As an inner class it reads the fragment's fields, so
     * getActivity() must still be non-null when it finishes.
     */
    final class PurchaseTask extends AsyncTask {
        /**
         * Separate from the fragment's HUD field; created in onPreExecute and dismissed in
         * onPostExecute.
         */
        private KProgressHUD progressDialog;
        String mobileNumber;
        String purchaseNumber;
        private String verifyToken;
        private String giftRequestTime;

        public PurchaseTask(
                String mobileNumber, String purchaseNumber, String verifyToken, String giftRequestTime) {
            this.mobileNumber = mobileNumber;
            this.purchaseNumber = purchaseNumber;
            this.verifyToken = verifyToken;
            this.giftRequestTime = giftRequestTime;
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Numbers starting with "017" get "88" in front and any other prefix goes unchanged.
            // The field watchers keep typed numbers starting with "88", so they normally arrive
            // already prefixed.
            String fullMobileNumber = mobileNumber.startsWith("017") ? ("88" + mobileNumber) : mobileNumber;
            String fullPurchaseNumber = purchaseNumber.startsWith("017") ? ("88" + purchaseNumber) : purchaseNumber;

            // The base price is priceWithSdVat divided by 1.2175, so 121.75 gives 100.0, formatted
            // as "100.00".
            double basePriceDouble = Double.parseDouble(selectedBundle.priceWithSdVat) / 1.2175;

            // "#.00" always shows two decimals but drops a leading zero, so 0.5 becomes ".50".
            // DecimalFormat rounds HALF_EVEN by default.
            DecimalFormat df = new DecimalFormat("#.00");

            String basePrice = df.format(basePriceDouble);
            String totalPrice = df.format(Double.parseDouble(selectedBundle.priceWithSdVat));

            // The gift flag and fullPurchaseNumber are sent only for gifts; otherwise false and null go in
            // their place.
            if (giftCheckBox.isChecked()) {
                // Argument order follows PurchasePlanApi.purchasePlan. The second argument is null
                // in both branches, and the last one is the app version code as text.
                return new PurchasePlanApi()
                        .purchasePlan(
                                fullMobileNumber,
                                null,
                                selectedBundle.data,
                                selectedBundle.voice,
                                selectedBundle.type,
                                selectedBundle.sms,
                                selectedBundle.validity,
                                totalPrice,
                                basePrice,
                                true,
                                fullPurchaseNumber,
                                verifyToken,
                                giftRequestTime,
                                Integer.toString(AppUtils.getVersionCode(getActivity())));
            } else {
                return new PurchasePlanApi()
                        .purchasePlan(
                                fullMobileNumber,
                                null,
                                selectedBundle.data,
                                selectedBundle.voice,
                                selectedBundle.type,
                                selectedBundle.sms,
                                selectedBundle.validity,
                                totalPrice,
                                basePrice,
                                false,
                                null,
                                verifyToken,
                                giftRequestTime,
                                Integer.toString(AppUtils.getVersionCode(getActivity())));
            }
        }

        @Override
        protected final void onPostExecute(Object response) {
            // purchasePlan must have returned a non-null PurchasePlanResponse for the cast and the
            // status checks below to work.
            final PurchasePlanApi.PurchasePlanResponse purchasePlanResponse =
                    (PurchasePlanApi.PurchasePlanResponse) response;
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // On 200 the messaging topic depends on the gift box. The success screen replaces this
            // fragment without a back-stack entry, so Back does not return here.
            if (purchasePlanResponse.statusCode == 200) {
                // handle successful response
                if (giftCheckBox.isChecked()) {
                    FirebaseMessaging.getInstance().subscribeToTopic("gift");
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic("purchase");
                }
                if (getActivity().getSupportFragmentManager() != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    ft.replace(getId(), SuccessFragment.newInstance(), "success");
                    ft.commitAllowingStateLoss();
                }
            } else {
                // handle error if exists
                if (purchasePlanResponse.statusCode == 407) {
                    // A 407 with a recharge URL shows a warning whose confirm button opens that
                    // URL with ACTION_VIEW. Without a URL, the server message is toasted, or a
                    // fixed text when the message is null.
                    if (purchasePlanResponse.rechargeUrl != null) {

                        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog.setTitleText("Insufficient Balance!");
                        sweetAlertDialog.setContentText(purchasePlanResponse.message);
                        sweetAlertDialog.setCancelText("CANCEL");

                        sweetAlertDialog.showCancelButton(true);
                        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismissWithAnimation();
                                    }
                                });

                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        String url = purchasePlanResponse.rechargeUrl;
                                        Intent rechargeIntent = new Intent(Intent.ACTION_VIEW);
                                        rechargeIntent.setData(Uri.parse(url));
                                        startActivity(rechargeIntent);
                                        // Dismisses through the captured dialog variable rather
                                        // than the callback argument; both refer to the same
                                        // dialog.
                                        sweetAlertDialog.dismissWithAnimation();
                                    }
                                });
                        sweetAlertDialog.show();

                    } else {
                        // recharge url is null
                        if (purchasePlanResponse.message != null) {
                            Toaster.showLongToast(purchasePlanResponse.message);
                        } else {
                            Toaster.showLongToast("Insufficient balance! Please recharge.");
                        }
                    }
                } else if (purchasePlanResponse.statusCode == 403) {
                    // A 403 goes to the verification screen with gift_number set to the buyer's
                    // typed number and purchase_number to this task's recipient. The bundle is
                    // chosen again by the offer box.
                    Toaster.showLongToast(purchasePlanResponse.message);
                    // unauthorised access
                    // take to the receiver access verification
                    Bundle bundle = new Bundle();
                    selectedBundle = offerCheckBox.isChecked() ? repository.getBundle(offerBundleId) : repository.getBundle(bundleId);
                    bundle.putString("id", selectedBundle.id);
                    bundle.putString("gift_number", mobileNumberInput.getText().toString());
                    bundle.putString("purchase_number", purchaseNumber);
                    if (getActivity().getSupportFragmentManager() != null) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                        ft.replace(getId(), PurchaseVerificationFragment.newInstance(bundle), "back");
                        ft.addToBackStack(null);
                        ft.commitAllowingStateLoss();
                    }
                } else if (purchasePlanResponse.statusCode == 408) {
                    // A 408 prompts for an update only when the gift box is checked and this test
                    // passes. A 408 that fails it shows nothing at all.
                    if (giftCheckBox.isChecked() && mobileNumber != purchaseNumber) {
                        final SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
                        sweetAlertDialog.setTitleText("Update DalnoLin App!");
                        sweetAlertDialog.setContentText(
                                "\"Gift\" feature is available in the latest version.\nPlease update your DalnoLin App from Play Store.\n");
                        sweetAlertDialog.setCancelText("Ignore");
                        sweetAlertDialog.setConfirmText("Update Now");

                        sweetAlertDialog.showCancelButton(true);
                        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismissWithAnimation();
                                    }
                                });

                        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        String appPackageName = getActivity().getPackageName();
                                        try {
                                            // Tries the store app's market: link first, and falls
                                            // back to the store web page when no activity handles
                                            // that link.
                                            startActivity(
                                                    new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(
                                                    new Intent(
                                                            Intent.ACTION_VIEW,
                                                            Uri.parse(
                                                                    "http://play.google.com/store/apps/details?id="
                                                                            + appPackageName)));
                                        }
                                        dialog.dismissWithAnimation();
                                    }
                                });
                        sweetAlertDialog.show();
                    }
                } else {
                    // Any other status shows defaultMessage from the response as a toast.
                    Toaster.showLongToast(purchasePlanResponse.defaultMessage);
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the HUD is on screen before the
         * request starts.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            progressDialog =
                    KProgressHUD.create(getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel("Please wait")
                            .setDetailsLabel("Purchase in progress");
            progressDialog.setCancellable(false);
            progressDialog.show();
        }
    }
}
