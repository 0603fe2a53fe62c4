/*
 * Builds a mobile plan from talk time, data, validity and SMS picks made on four grids filled from
 * a local plan table, then shows whether an exact matching plan exists and lets the user buy it.
 * onCreateView collects the distinct values of each column over Onnet and Anynet plans, stores
 * them as JSON strings in SharedPrefs and reads them back into the four option lists and adapters.
 * Choosing a validity, pressing reset or reaching onStart asks which values exist for that
 * validity and net type, greys out the others and falls back to each column's maximum value when a
 * current pick is greyed out. updatePlanSummary then looks up the exact plan, sets the buy button
 * and passes the result to HomeActivity, while a boolean array of first-option picks can disable
 * the button afterwards. handleDeepLink, called from onCreate, opens other screens named by launch
 * extras or a Firebase dynamic link, syncing the plan table from the server when a named plan is
 * missing.
 */
package com.bridavio.flextplan.fragment;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bridavio.flextplan.adapter.SelectableListAdapter;
import com.bridavio.flextplan.helper.DateFormatter;
import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.model.BundleModel;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.CTextView;
import com.bridavio.flextplan.utils.ExpandableHeightGridView;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.utils.Toaster;
import com.bridavio.flextplan.verification.SyncApi;
import com.dalnolin.bridavio.HomeActivity;
import com.dalnolin.bridavio.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State comes in parallel sets of fields per column: an option list of strings, a grid with its
 * adapter, a start index, the picked value as an Integer, the index of the column's maximum and
 * the disabled positions.
 */
public class PurchasePlanFragment extends Fragment {

    /**
     * Spin played on the reset icon just before refreshSelection runs; loaded in onCreateView.
     */
    Animation rotateAnimation;
    private FirebaseAnalytics analytics;

    private PlanDatabase database;
    private ExpandableHeightGridView talktimeGrid;
    private SelectableListAdapter talktimeAdapter;
    private ExpandableHeightGridView dataGrid;
    private SelectableListAdapter dataAdapter;
    private ExpandableHeightGridView validityGrid;
    private SelectableListAdapter validityAdapter;
    private ExpandableHeightGridView smsGrid;
    private SelectableListAdapter smsAdapter;
    private TextView talktimeText;
    private TextView dataText;
    private TextView validityText;
    private TextView smsText;
    /**
     * Last plan found by updatePlanSummary. A failed lookup leaves it at the previous match, or
     * null, and the buy button opens details only when it has a non-null id.
     */
    private BundleModel selectedPlan;

    private Button buyButton;

    private ArrayList<String> talktimeOptions = new ArrayList<>();
    private ArrayList<String> dataOptions = new ArrayList<>();
    private ArrayList<String> validityOptions = new ArrayList<>();
    private ArrayList<String> smsOptions = new ArrayList<>();
    /**
     * Value of the plan table's type column used in every per-selection query; onCreateView
     * replaces this initial value with the first configured net type value.
     */
    private String selectedNetType = "Anynet";
    /**
     * Display labels and type values read from SharedPrefs and matched by position, so both lists
     * need the same length.
     */
    private ArrayList<String> netTypeLabels;
    private ArrayList<String> netTypeValues;
    /**
     * Maps each generated radio button id, 594 plus the list position, to its type value; built
     * only when more than one label exists.
     */
    private LinkedHashMap<Integer, String> netTypeByRadioId;
    /**
     * Start positions picked by the load methods and restored by refreshSelection. They are not
     * reassigned in this class, and each option list must be longer than its index or get throws.
     */
    private int dataIndex = 2;
    private int voiceIndex = 3;
    private int validityIndex = 1;
    private int smsIndex = 2;
    // First option picked for data, voice and sms; buying is disabled when all three are set
    private boolean[] optionSelected = new boolean[3];
    /**
     * Validity string that computeDefaultIndices filters on. loadValidityOptions leaves it at this
     * initial value, so it matches the validity grid only after refreshSelection, which onStart
     * calls, or a validity click.
     */
    private String validityKey = "1";
    /**
     * Picked values as numbers, written into the summary texts and the exact-match plan query.
     */
    private Integer selectedData;
    private Integer selectedVoice;
    private Integer selectedValidity;
    private Integer selectedSms;
    /**
     * Positions of each column's MAX value for the current validity and net type, set by
     * computeDefaultIndices; indexOf yields -1 when the value's string form is not in the list.
     */
    private int defaultDataIndex = 0;
    private int defaultVoiceIndex = 0;
    private int defaultSmsIndex = 0;
    /**
     * Positions greyed out for the current validity; null means none, and clicks on listed
     * positions are ignored.
     */
    private List<Integer> dataDisabledIndices;
    private List<Integer> voiceDisabledIndices;
    private List<Integer> smsDisabledIndices;

    /**
     * Returns the distinct values of one column among plans with the given validity and the
     * current net type, in the order getSortedValues gives them. Entries that cannot be read as
     * strings are printed and skipped, so the result can be shorter than the array.
     */
    private List<String> loadColumnValues(String columnName, String validity) {
        List<String> optionsList = new ArrayList<>();
        String sql = "SELECT DISTINCT "+columnName+" FROM "+ApiUrls.planTable+" WHERE validity = '"+validity+"' AND type = '"+selectedNetType+"'";
        JSONArray optionsArray = database.getSortedValues(sql,columnName);
        for (int i=0; i<optionsArray.length(); i++) {
            try {
                optionsList.add(optionsArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return optionsList;
    }
    // Indices of allValues whose values are not among availableValues
    private static List<Integer> findUnmatchedIndices(List<String> availableValues, List<String> allValues) {
        // Both lists must share one sort order, and every value of availableValues must appear in
        // allValues. The scan resumes just after each match. After the last value of availableValues it
        // does not stop, so trailing values of allValues are reported too. Example: availableValues
        // ["5","20"] and allValues ["5","10","20","50"] give [1, 3]. An empty availableValues gives an
        // empty result.
        List<Integer> unmatchedIndices = new ArrayList<>();
        // Start of the search window in allValues; it moves past each match, so earlier positions
        // are not reported again for later values.
        int startIndex = 0;
        for (int i = 0; i < availableValues.size(); i++) {
            for (int j = startIndex; j < allValues.size(); j++) {
                if (availableValues.get(i).equals(allValues.get(j))) {
                    if (i < availableValues.size() - 1) {
                        startIndex = j + 1;
                        break;
                    }
                } else {
                    // Every non-matching value met before the current value's match is reported,
                    // which is how gaps between available values become disabled positions.
                    unmatchedIndices.add(j);
                }
            }
        }
        return unmatchedIndices;
    }
    /**
     * Looks up the largest voice, data and SMS values among plans with validityKey and the current
     * net type, and stores their positions in the option lists. validityKey must be set first and
     * the lists already loaded, since the positions come from indexOf on them. Example:
     * dataOptions ["0","500","1024"] with MAX(data) 1024 sets defaultDataIndex to 2.
     */
    private void computeDefaultIndices() {
        String maxVoiceSql = "SELECT MAX(voice) as voice FROM " + ApiUrls.planTable + " WHERE validity = '" + validityKey + "' AND type = '" + selectedNetType + "';";
        defaultVoiceIndex = talktimeOptions.indexOf(String.valueOf(database.getColumnValue(maxVoiceSql, "voice")));

        String maxDataSql = "SELECT MAX(data) as data FROM " + ApiUrls.planTable + " WHERE validity ='" + validityKey + "' AND type = '" + selectedNetType + "';";
        defaultDataIndex = dataOptions.indexOf(String.valueOf(database.getColumnValue(maxDataSql, "data")));

        String maxSmsSql = "SELECT MAX(sms) as sms FROM " + ApiUrls.planTable + " WHERE validity ='" + validityKey + "' AND type = '" + selectedNetType + "';";
        defaultSmsIndex = smsOptions.indexOf(String.valueOf(database.getColumnValue(maxSmsSql, "sms")));
    }
    /**
     * Writes the four picks to the summary texts, then looks for the plan whose voice, data,
     * validity, SMS and type all equal them. A match enables and fully shows the buy button and
     * becomes selectedPlan; no match dims the button to 0.4 alpha and disables it. Callers that
     * set the button after this call have the last word.
     */
    private void updatePlanSummary() {
        talktimeText.setText(selectedVoice + " Mins");
        smsText.setText(selectedSms + " SMS");
        dataText.setText(AppUtils.formatDataSize(selectedData));
        validityText.setText(selectedValidity + " Days");

        String planQuery = "SELECT * FROM "+ApiUrls.planTable+" WHERE voice ='" + selectedVoice + "' AND data ='" + selectedData + "' AND validity ='" + selectedValidity + "' AND sms ='" + selectedSms + "' AND type = '" + selectedNetType + "';";
        Log.e("query", planQuery);
        // queryBundle is expected to return a model even when nothing matches, with a null id
        // marking the miss; on a hit the query runs a second time to keep the model.
        String id = database.queryBundle(planQuery).id;
        boolean planFound = false;
        if (id != null) {
            selectedPlan = database.queryBundle(planQuery);
            getActivity().findViewById(R.id.button_buy).setEnabled(true);
            getActivity().findViewById(R.id.button_buy).setAlpha(1.0f);
            planFound = true;
        } else {
            getActivity().findViewById(R.id.button_buy).setAlpha(0.4f);
            getActivity().findViewById(R.id.button_buy).setEnabled(false);
        }
        ((HomeActivity) getActivity()).showBundle(selectedPlan, planFound);
    }
    /**
     * Rebuilds the talk time list from the JSON string under "voice", written by onCreateView just
     * before, and binds a new adapter with voiceIndex preselected. An empty or unparsable string
     * leaves the list empty, and the get at voiceIndex then throws IndexOutOfBoundsException.
     */
    private void loadVoiceOptions() {
        if(this.talktimeOptions.size()>0) {
            this.talktimeOptions.clear();
        }
        String voiceJson = SharedPrefs.getString(getActivity(), "dalnolin", "voice", "");
        try {
            JSONArray voiceArray = new JSONArray(voiceJson);
            for(int i=0; i<voiceArray.length(); i++) {
                this.talktimeOptions.add(voiceArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Options are held as strings for the grid, so the picked value is parsed back to an
        // Integer; a non-integer entry throws NumberFormatException.
        selectedVoice = Integer.parseInt(this.talktimeOptions.get(voiceIndex));
        talktimeGrid.setExpanded(true);
        talktimeAdapter = new SelectableListAdapter(getActivity(), this.talktimeOptions, voiceIndex, R.drawable.talktime_check, false);
        talktimeGrid.setAdapter(talktimeAdapter);
        talktimeAdapter.notifyDataSetChanged();
    }
    /**
     * Same steps as loadVoiceOptions for the "data" key, preselecting dataIndex; this is the only
     * grid whose adapter gets a true final flag.
     */
    private void loadDataOptions() {
        if(this.dataOptions.size()>0) {
            this.dataOptions.clear();
        }
        String dataJson = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin", "data", "");
        try {
            JSONArray dataArray = new JSONArray(dataJson);
            for(int i=0; i<dataArray.length(); i++) {
                this.dataOptions.add(dataArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectedData = Integer.parseInt(this.dataOptions.get(dataIndex));
        dataGrid.setExpanded(true);
        dataAdapter = new SelectableListAdapter(getActivity(), this.dataOptions, dataIndex, R.drawable.data_check, true);
        dataGrid.setAdapter(dataAdapter);
        dataAdapter.notifyDataSetChanged();
    }
    /**
     * Same steps for the "validity" key with validityIndex preselected; validityKey is not touched
     * here.
     */
    private void loadValidityOptions() {
        if(this.validityOptions.size()>0) {
            this.validityOptions.clear();
        }
        String validityJson = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin", "validity", "");
        try {
            JSONArray validityArray = new JSONArray(validityJson);
            for(int i=0; i<validityArray.length(); i++) {
                this.validityOptions.add(validityArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        validityGrid.setExpanded(true);
        validityAdapter = new SelectableListAdapter(getActivity(), this.validityOptions, validityIndex, R.drawable.validity_check, false);
        selectedValidity = Integer.parseInt(this.validityOptions.get(validityIndex));
        validityGrid.setAdapter(validityAdapter);
        validityAdapter.notifyDataSetChanged();
    }
    /**
     * Same steps for the "sms" key, preselecting smsIndex.
     */
    private void loadSmsOptions() {
        if(this.smsOptions.size()>0) {
            this.smsOptions.clear();
        }
        String smsJson = SharedPrefs.getString(getActivity().getApplicationContext(), "dalnolin", "sms", "");
        try {
            JSONArray smsArray = new JSONArray(smsJson);
            for(int i=0; i<smsArray.length(); i++) {
                this.smsOptions.add(smsArray.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selectedSms = Integer.parseInt(this.smsOptions.get(smsIndex));
        smsGrid.setExpanded(true);
        smsAdapter = new SelectableListAdapter(getActivity(), this.smsOptions, smsIndex, R.drawable.sms_check, false);
        smsGrid.setAdapter(smsAdapter);
        smsAdapter.notifyDataSetChanged();
    }
    /**
     * Opens a screen requested by launch intent extras, then one carried by a Firebase dynamic
     * link. ApiUrls.launchExtrasHandled is set after an extras-driven navigation, so the extras are acted on
     * only while it is false. The dynamic link is checked on every call.
     */
    public final void handleDeepLink() {
        // Needs a link_type extra and extras not yet handled. A link_type other than the two known
        // values leaves the transaction unused and the flag false.
        if (getActivity().getIntent().getExtras()!=null && getActivity().getIntent().hasExtra("link_type") && !ApiUrls.launchExtrasHandled && getActivity().getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            if (getActivity().getIntent().getStringExtra("link_type").equals("purchase_history")) {
                transaction.replace(R.id.body, new PurchaseHistoryFragment()).addToBackStack(null).commitAllowingStateLoss();
                ApiUrls.launchExtrasHandled = true;
            } else if (getActivity().getIntent().getStringExtra("link_type").equals("details") && getActivity().getIntent().hasExtra("plan_id")) {
                // A plan id found locally opens its details at once. An unknown id triggers a
                // server sync when online, and the details open afterwards only if the plan is
                // present then.
                BundleModel planById = PlanDatabase.getInstance(getActivity()).getBundle(getActivity().getIntent().getStringExtra("plan_id"));
                if (planById != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", planById.id);
                    // Only the presence of the gift extra matters, not its value.
                    if (getActivity().getIntent().hasExtra("gift")) {
                        bundle.putBoolean("isGift", true);
                    }
                    transaction.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(bundle), "details").addToBackStack(null).commitAllowingStateLoss();
                    ApiUrls.launchExtrasHandled = true;
                } else {
                    //Update plans and show details
                    if (AppUtils.isNetworkConnected(getActivity())) {
                        // The HUD is shown on the calling thread before the worker starts and is
                        // dismissed on the main thread after the sync, whether or not the sync
                        // succeeded.
                        final KProgressHUD progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Updating data..");
                        progressHud.show();
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                // The stored hash of the last sync is sent to the server; a fixed
                                // default is sent when none was saved.
                                String lastHash = SharedPrefs.getString(getActivity(), "dalnolin", "last_sync_hash", "2ee4303c58df2a2b51a35c0d63b1d4e2");

                                SyncApi api = new SyncApi();
                                // sync runs on this worker thread and is given the app's version
                                // code. The table is replaced only when both the plan array and
                                // the new hash came back.
                                SyncApi.SyncResponse syncData = api.sync(lastHash, Integer.toString(AppUtils.getVersionCode(getActivity())));
                                if (syncData.syncResult != null && syncData.lastSyncHash != null) {
                                    PlanDatabase planDB = PlanDatabase.getInstance(getActivity());
                                    SQLiteDatabase db = planDB.getWritableDatabase();

                                    // The clear and all inserts share one transaction. They are
                                    // committed, and the new hash saved, only if every plan object
                                    // parsed, and endTransaction in finally always closes it.
                                    db.beginTransaction();
                                    try {
                                        PlanDatabase.clearPlans(db);
                                        for (int i = 0; i < syncData.syncResult.length(); i++) {
                                            JSONObject plan = syncData.syncResult.getJSONObject(i);
                                            ContentValues cv = new ContentValues();
                                            cv.put("id", plan.getString("id"));
                                            cv.put("type", plan.getString("type"));
                                            cv.put("voice", plan.getString("voice"));
                                            cv.put("data", plan.getString("data"));
                                            cv.put("sms", plan.getString("sms"));
                                            cv.put("validity", plan.getString("validity"));
                                            cv.put("price_with_sd_vat", plan.getString("price_with_sd_vat"));
                                            cv.put("discount", plan.getString("discount"));
                                            PlanDatabase.insertPlan(db, cv);
                                        }
                                        db.setTransactionSuccessful();
                                        SharedPrefs.saveString(getActivity(), "dalnolin", "last_sync_hash", syncData.lastSyncHash);
                                        // Once the transaction is marked successful, the device
                                        // subscribes to a messaging topic named by the new hash,
                                        // and the sync time is stored as yyyy-MM-dd HH:mm:ss.
                                        FirebaseMessaging.getInstance().subscribeToTopic(syncData.lastSyncHash);
                                        SharedPrefs.saveString(getActivity(), "dalnolin", "last_sync_time", DateFormatter.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } finally {
                                        db.endTransaction();
                                    }
                                }
                                // Back on the main thread the plan is read again. If the sync did
                                // not bring it, the HUD closes and no screen opens, and
                                // launchExtrasHandled stays false.
                                UiThread.runOnMainThread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        if (progressHud != null) {
                                            progressHud.dismiss();
                                        }
                                        BundleModel planById = PlanDatabase.getInstance(getActivity()).getBundle(getActivity().getIntent().getStringExtra("plan_id"));
                                        if (planById != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("id", planById.id);
                                            if (getActivity().getIntent().hasExtra("gift")) {
                                                bundle.putBoolean("isGift", true);
                                            }
                                            // The transaction begun before the thread started is
                                            // committed here. commitAllowingStateLoss lets the
                                            // commit go through even if the activity state was
                                            // saved meanwhile.
                                            transaction.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(bundle), "details").addToBackStack(null).commitAllowingStateLoss();
                                            ApiUrls.launchExtrasHandled = true;
                                        }
                                    }
                                });
                            }
                        }).start();
                    } else {
                        // Offline, only a toast is shown and launchExtrasHandled stays false, so
                        // the extras are handled again on a later call.
                        Toaster.showLongToast("Enable your internet connection and open the app again to update data.");
                    }
                }
            }
        }
        // Runs on every call, after any extras handling. Both listeners are tied to the activity,
        // so they are dropped when it stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getActivity().getIntent()).addOnSuccessListener(getActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
            @Override
            public final void onSuccess(PendingDynamicLinkData data) {
                if (data != null) {
                    Uri deepLink = data.getLink();
                    // The encoded query keeps percent escapes, so keys and values are matched as
                    // they appear in the link.
                    String query = deepLink != null ? deepLink.getEncodedQuery() : null;
                    // Check if there are query parameters
                    Map<String, String> params;
                    if (query != null) {
                        // Splits on both = and &, so pairs come out as alternating key and value.
                        // Example: link_type=recharge&recharge_amount=50 gives four parts and the
                        // map {link_type=recharge, recharge_amount=50}. A bare key such as &gift
                        // makes the count odd, and then the whole link is ignored.
                        String[] parts = query.split("[=&]");

                        if (parts.length % 2 == 0) {
                            params = new HashMap<>();
                            for (int i = 0; i < parts.length; i += 2) {
                                params.put(parts[i], parts[i + 1]);
                                Log.d("params", "Key: " + parts[i] + ", Value: " + parts[i + 1]);
                            }
                        } else {
                            params = null;
                        }
                    } else {
                        params = null;
                    }
                    if (params != null && getActivity().getSupportFragmentManager() != null) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // Each branch needs link_type. Recharge also needs recharge_amount, and
                        // without it nothing opens.
                        if (params.containsKey("link_type") && params.get("link_type").equals("purchase_history")) {
                            transaction.replace(R.id.body, new PurchaseHistoryFragment()).addToBackStack(null).commitAllowingStateLoss();
                        } else if (params.containsKey("link_type") && params.get("link_type").equals("recharge")) {
                            if (params.containsKey("recharge_amount")) {
                                String amount = params.get("recharge_amount");
                                transaction.replace(R.id.body, PlanRechargeFragment.newInstance(amount), "recharge").addToBackStack(null).commitAllowingStateLoss();
                            }
                        } else if (params.containsKey("link_type") && params.get("link_type").equals("details") && params.containsKey("plan_id")) {
                            // Same flow as the extras branch, reading plan_id and gift from the
                            // link; gift needs a value, such as gift=1, to get past the even-count
                            // check.
                            BundleModel planById = PlanDatabase.getInstance(getActivity()).getBundle(params.get("plan_id"));
                            if (planById != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("id", planById.id);
                                if (params.containsKey("gift")) {
                                    bundle.putBoolean("isGift", true);
                                }
                                transaction.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(bundle), "details").addToBackStack(null).commitAllowingStateLoss();
                            } else {
                                //Update plans and show details
                                if (AppUtils.isNetworkConnected(getActivity())) {
                                    final KProgressHUD progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setLabel("Updating data..");
                                    progressHud.show();
                                    new Thread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Same sync and single transaction as the extras
                                            // branch above.
                                            String lastHash = SharedPrefs.getString(getActivity(), "dalnolin", "last_sync_hash", "2ee4303c58df2a2b51a35c0d63b1d4e2");

                                            SyncApi api = new SyncApi();
                                            SyncApi.SyncResponse syncData = api.sync(lastHash, Integer.toString(AppUtils.getVersionCode(getActivity())));
                                            if (syncData.syncResult != null && syncData.lastSyncHash != null) {
                                                PlanDatabase planDB = PlanDatabase.getInstance(getActivity());
                                                SQLiteDatabase db = planDB.getWritableDatabase();

                                                db.beginTransaction();
                                                try {
                                                    PlanDatabase.clearPlans(db);
                                                    for (int i = 0; i < syncData.syncResult.length(); i++) {
                                                        JSONObject plan = syncData.syncResult.getJSONObject(i);
                                                        ContentValues cv = new ContentValues();
                                                        cv.put("id", plan.getString("id"));
                                                        cv.put("type", plan.getString("type"));
                                                        cv.put("voice", plan.getString("voice"));
                                                        cv.put("data", plan.getString("data"));
                                                        cv.put("sms", plan.getString("sms"));
                                                        cv.put("validity", plan.getString("validity"));
                                                        cv.put("price_with_sd_vat", plan.getString("price_with_sd_vat"));
                                                        cv.put("discount", plan.getString("discount"));
                                                        PlanDatabase.insertPlan(db, cv);
                                                    }
                                                    db.setTransactionSuccessful();
                                                    SharedPrefs.saveString(getActivity(), "dalnolin", "last_sync_hash", syncData.lastSyncHash);
                                                    FirebaseMessaging.getInstance().subscribeToTopic(syncData.lastSyncHash);
                                                    SharedPrefs.saveString(getActivity(), "dalnolin", "last_sync_time", DateFormatter.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    db.endTransaction();
                                                }
                                            }
                                            UiThread.runOnMainThread(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    if (progressHud != null) {
                                                        progressHud.dismiss();
                                                    }
                                                    BundleModel planById = PlanDatabase.getInstance(getActivity()).getBundle(params.get("plan_id"));
                                                    if (planById != null) {
                                                        Bundle bundle = new Bundle();
                                                        bundle.putString("id", planById.id);
                                                        if (params.containsKey("gift")) {
                                                            bundle.putBoolean("isGift", true);
                                                        }
                                                        transaction.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(bundle), "details").addToBackStack(null).commitAllowingStateLoss();
                                                        // Of the link-driven navigations, only this
                                                        // post-sync one sets launchExtrasHandled.
                                                        ApiUrls.launchExtrasHandled = true;
                                                    }
                                                }
                                            });
                                        }
                                    }).start();
                                } else {
                                    Toaster.showLongToast("Enable your internet connection and open the app again to update data.");
                                }
                            }
                        }
                    }
                }
            }
        }).addOnFailureListener(getActivity(), new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                // A failed link lookup is only logged; the extras handling above is unaffected.
                Log.d("params", "getDynamicLink:onFailure", e);
            }
        });
    }

    /**
     * Puts every grid back to its start position for the start validity, then greys out data,
     * voice and SMS values that no plan with that validity and net type has. If any start pick is
     * greyed out, all three columns move to their maximum positions together, not just the
     * affected one. Example: with dataIndex 2 among disabled data positions [1, 2], voice and SMS
     * also switch to defaultVoiceIndex and defaultSmsIndex.
     */
    public final void refreshSelection() {
        validityAdapter.setSelectedPosition(validityIndex);
        // validityKey is set before computeDefaultIndices because those queries filter on it.
        validityKey = validityOptions.get(validityIndex);
        selectedValidity = Integer.parseInt(validityOptions.get(validityIndex));
        computeDefaultIndices();
        boolean areValuesRetained = true;

        // Data
        List<String> dataOptionsList = loadColumnValues("data", validityOptions.get(validityIndex));
        // Equal counts are taken to mean every value is available, so findUnmatchedIndices runs
        // only when the counts differ.
        if (dataOptionsList.size() != this.dataOptions.size()) {
            dataDisabledIndices = findUnmatchedIndices(dataOptionsList, this.dataOptions);
            if (dataDisabledIndices.size() >  0) {
                // The data check assigns the flag directly; the voice and SMS checks below AND
                // into it, so one disabled start pick is enough to switch all three.
                areValuesRetained = !dataDisabledIndices.contains(dataIndex);
                dataAdapter.setDisabledPositions(dataDisabledIndices);
            }
        } else {
            dataDisabledIndices = null;
            dataAdapter.setDisabledPositions(dataDisabledIndices);
        }
        //Voice
        List<String> voiceOptionsList = loadColumnValues("voice", validityOptions.get(validityIndex));
        if (voiceOptionsList.size() != this.talktimeOptions.size()) {
            voiceDisabledIndices = findUnmatchedIndices(voiceOptionsList, this.talktimeOptions);
            if (voiceDisabledIndices.size() > 0) {
                areValuesRetained = areValuesRetained && !voiceDisabledIndices.contains(voiceIndex);
                talktimeAdapter.setDisabledPositions(voiceDisabledIndices);
            }
        } else {
            voiceDisabledIndices = null;
            talktimeAdapter.setDisabledPositions(voiceDisabledIndices);
        }
        // SMS
        List<String> smsOptionsList = loadColumnValues("sms", validityOptions.get(validityIndex));
        if (smsOptionsList.size() != this.smsOptions.size()) {
            smsDisabledIndices = findUnmatchedIndices(smsOptionsList, this.smsOptions);
            if (smsDisabledIndices.size() > 0) {
                areValuesRetained = areValuesRetained && !smsDisabledIndices.contains(smsIndex);
                smsAdapter.setDisabledPositions(smsDisabledIndices);
            }
        } else {
            smsDisabledIndices = null;
            smsAdapter.setDisabledPositions(smsDisabledIndices);
        }
        if (areValuesRetained) {
            dataAdapter.setSelectedPosition(dataIndex);
            talktimeAdapter.setSelectedPosition(voiceIndex);
            smsAdapter.setSelectedPosition(smsIndex);
            selectedData = Integer.parseInt(this.dataOptions.get(dataIndex));
            selectedVoice = Integer.parseInt(this.talktimeOptions.get(voiceIndex));
            selectedSms = Integer.parseInt(this.smsOptions.get(smsIndex));
        } else {
            dataAdapter.setSelectedPosition(defaultDataIndex);
            talktimeAdapter.setSelectedPosition(defaultVoiceIndex);
            smsAdapter.setSelectedPosition(defaultSmsIndex);
            selectedData = Integer.parseInt(this.dataOptions.get(defaultDataIndex));
            selectedVoice = Integer.parseInt(this.talktimeOptions.get(defaultVoiceIndex));
            selectedSms = Integer.parseInt(this.smsOptions.get(defaultSmsIndex));
        }
        // The summary and buy button follow the new picks; optionSelected is not touched here.
        updatePlanSummary();
    }

    /**
     * handleDeepLink uses only the activity's intent, fragment manager and plan database, so it
     * can run before the view is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleDeepLink();
        this.analytics = FirebaseAnalytics.getInstance(getActivity());
    }

    /**
     * Sets up activity chrome and the net type picker, wires the four grids, buy button and reset
     * icon, then writes the option lists to SharedPrefs and loads them. Disabled positions are not
     * applied here; refreshSelection in onStart does that afterwards.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_purchase_plan_screen, container, false);
        root.setBackgroundColor(Color.WHITE);

        // Marks the plan screen as shown in a shared static flag and lets the sliding menu be
        // dragged open from anywhere on screen.
        ApiUrls.planScreenShown = true;
        HomeActivity.slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        // These views belong to the activity layout, not to root, so they are found through
        // getActivity().
        getActivity().findViewById(R.id.imageView_back).setVisibility(View.GONE);
        getActivity().findViewById(R.id.bottom_content).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_reset).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.imageView_drawer).setVisibility(View.VISIBLE);

        this.database = PlanDatabase.getInstance(getActivity());

        this.rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        // The last argument is the fallback used when nothing is stored under the key.
        netTypeLabels = SharedPrefs.getStringList(getActivity(),"dalnolin","net_type_labels","[Any Network]");
        netTypeValues = SharedPrefs.getStringList(getActivity(),"dalnolin","net_type_values","[Anynet]");

        Typeface textFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/ARIAL.TTF");
        Typeface buttonFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Telenor-Bold.ttf");

        CTextView netTypeText = root.findViewById(R.id.textView_netType);
        RadioGroup netTypeGroup = root.findViewById(R.id.RadioGroup_network);

        // A radio group is built only for two or more net types; a single type is shown as plain
        // text and used directly.
        if(netTypeLabels.size() > 1)
        {
            netTypeGroup.setVisibility(View.VISIBLE);
            netTypeText.setVisibility(View.GONE);
            netTypeByRadioId = new LinkedHashMap<>();
            for (int i = 0; i < netTypeLabels.size(); i++) {

                ViewGroup.LayoutParams radioButtonLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                RadioButton rb = new RadioButton(getActivity());
                // Ids start at 594 so each checked id maps back to its type value through
                // netTypeByRadioId.
                rb.setId(594 + i);
                netTypeByRadioId.put(rb.getId(), netTypeValues.get(i));
                rb.setText(netTypeLabels.get(i));

                float textSize;
                // A layout tag of "tab" ends with 16sp text, any other tag with 12sp.
                if(netTypeGroup.getTag().equals("tab")) {
                    textSize = getResources().getDimension(R.dimen.app_topbar_large_text_size);
                    textSize = 16F;
                }
                else {
                    textSize = getResources().getDimension(R.dimen.app_topbar_small_text_size);
                    textSize = 12F;
                }

                rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                rb.setTypeface(textFont);

                // The first button is checked before the change listener is attached, so this only
                // sets selectedNetType and does not call updatePlanSummary while the text views
                // are still unset.
                if (i == 0) {
                    rb.setChecked(true);
                    selectedNetType = netTypeByRadioId.get(594 + i);
                }
                netTypeGroup.addView(rb, i, radioButtonLayoutParams);
            }
            netTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public final void onCheckedChanged(RadioGroup radioGroup, int checkedId)
                {
                    // Changing net type reruns only the plan lookup; disabled positions and
                    // defaults are recomputed on the next validity click, reset or onStart.
                    selectedNetType = netTypeByRadioId.get(netTypeGroup.getCheckedRadioButtonId());
                    updatePlanSummary();
                }
            });
        }
        else {
            netTypeGroup.setVisibility(View.GONE);
            netTypeText.setVisibility(View.VISIBLE);
            netTypeText.setText(netTypeLabels.get(0));
            selectedNetType = netTypeValues.get(0);
        }

        this.talktimeText = root.findViewById(R.id.textView_talktime);
        this.dataText = root.findViewById(R.id.textView_data);
        this.validityText = root.findViewById(R.id.textView_validity);
        this.smsText = root.findViewById(R.id.textView_sms);

        this.talktimeGrid = root.findViewById(R.id.gridView_talktime);
        this.dataGrid = root.findViewById(R.id.gridView_data);
        this.validityGrid = root.findViewById(R.id.gridView_validity);
        this.smsGrid = root.findViewById(R.id.gridView_sms);


        // Clicks on greyed-out talk time positions do nothing; otherwise the value is picked,
        // highlighted and looked up.
        this.talktimeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                if (voiceDisabledIndices != null && voiceDisabledIndices.contains(position)) {
                } else {
                    selectedVoice = Integer.parseInt(talktimeOptions.get(position));
                    talktimeAdapter.setSelectedPosition(position);
                    updatePlanSummary();
                    // The buy button is disabled only when data, voice and SMS are all at position
                    // 0. updatePlanSummary runs first, so this check has the last word on the
                    // button. Any other position leaves it as updatePlanSummary set it.
                    if (position == 0)
                    {
                        optionSelected[1] = true;
                        if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                        {
                            // set buyButton disabled
                            buyButton.setAlpha(0.4f);
                            buyButton.setEnabled(false);
                        }

                    }
                    else
                    {
                        optionSelected[1] = false;
                    }
                }
            }
        });

        // Same as the talk time click, using flag slot 0; here updatePlanSummary runs before the
        // adapter is updated and notified.
        this.dataGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public final void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                if (dataDisabledIndices != null && dataDisabledIndices.contains(position)) {
                } else {
                    selectedData = Integer.parseInt(dataOptions.get(position));
                    updatePlanSummary();
                    dataAdapter.setSelectedPosition(position);
                    dataAdapter.notifyDataSetChanged();
                    if (position == 0)
                    {
                        optionSelected[0] = true;
                        if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                        {
                            // set buyButton disabled
                            buyButton.setAlpha(0.4f);
                            buyButton.setEnabled(false);
                        }

                    }
                    else
                    {
                        optionSelected[0] = false;
                    }
                }
            }
        });




        // Switching validity reruns the column checks. For each of data, voice and SMS, values no
        // plan has for the new validity are greyed out, and a pick that lands on one moves to that
        // column's maximum. Each column with disabled positions also updates its first-option flag
        // and the buy button.
        this.validityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                // validityKey must be set before computeDefaultIndices, which filters on it.
                validityKey = validityOptions.get(position);
                selectedValidity = Integer.parseInt(validityKey);

                // Data
                computeDefaultIndices();
                List<String> dataOptionsList = loadColumnValues("data", validityOptions.get(position));
                if (dataOptionsList.size() != dataOptions.size()) {
                    dataDisabledIndices = findUnmatchedIndices(dataOptionsList, dataOptions);

                    if(dataDisabledIndices.size() > 0) {
                        dataAdapter.setDisabledPositions(dataDisabledIndices);
                        // Example: dataOptions ["0","500","1024"] with plans for this validity
                        // having data ["0","1024"] gives disabled [1]. A pick of 500 sits at index
                        // 1, so it moves to defaultDataIndex 2 and selectedData becomes 1024.
                        int selectedIndex = dataOptions.indexOf(String.valueOf(selectedData));
                        if (dataDisabledIndices.contains(selectedIndex)) {
                            dataAdapter.setSelectedPosition(defaultDataIndex);
                            String option = dataOptions.get(defaultDataIndex);
                            selectedData = Integer.parseInt(option);
                        }
                        // A pick past position 0 clears the flag and re-enables the button; a pick
                        // at position 0 sets it and disables the button if the voice and SMS flags
                        // are set too. When this column has no disabled positions, its flag is
                        // left alone.
                        if(dataOptions.indexOf(String.valueOf(selectedData)) > 0)
                        {
                            optionSelected[0] = false;
                            buyButton.setAlpha(1.0f);
                            buyButton.setEnabled(true);
                        }
                        else if (dataOptions.indexOf(String.valueOf(selectedData)) == 0)
                        {
                            optionSelected[0] = true;
                            if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                            {
                                // set buyButton disabled
                                buyButton.setAlpha(0.4f);
                                buyButton.setEnabled(false);
                            }
                        }
                    }
                } else {
                    // Equal counts clear the disabled positions and keep the current data pick.
                    dataDisabledIndices = null;
                    dataAdapter.setDisabledPositions(dataDisabledIndices);
                }

                // Voice
                List<String> voiceOptionsList = loadColumnValues("voice", validityOptions.get(position));
                if (voiceOptionsList.size() != talktimeOptions.size()) {
                    voiceDisabledIndices = findUnmatchedIndices(voiceOptionsList, talktimeOptions);

                    if(voiceDisabledIndices.size() > 0) {
                        talktimeAdapter.setDisabledPositions(voiceDisabledIndices);
                        int selectedIndex = talktimeOptions.indexOf(String.valueOf(selectedVoice));
                        if(voiceDisabledIndices.contains(selectedIndex)) {
                            talktimeAdapter.setSelectedPosition(defaultVoiceIndex);
                            String option = talktimeOptions.get(defaultVoiceIndex);
                            selectedVoice = Integer.parseInt(option);
                        }
                        if(talktimeOptions.indexOf(String.valueOf(selectedVoice)) > 0)
                        {
                            optionSelected[1] = false;
                            buyButton.setAlpha(1.0f);
                            buyButton.setEnabled(true);
                        }
                        else if (talktimeOptions.indexOf(String.valueOf(selectedVoice)) == 0)
                        {
                            optionSelected[1] = true;
                            if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                            {
                                // set buyButton disabled
                                buyButton.setAlpha(0.4f);
                                buyButton.setEnabled(false);
                            }
                        }
                    }
                } else {
                    voiceDisabledIndices = null;
                    talktimeAdapter.setDisabledPositions(voiceDisabledIndices);
                }
                // SMS
                List<String> smsOptionsList = loadColumnValues("sms", validityOptions.get(position));
                if (smsOptionsList.size() != smsOptions.size()) {
                    smsDisabledIndices = findUnmatchedIndices(smsOptionsList, smsOptions);
                    if (smsDisabledIndices.size() > 0) {
                        smsAdapter.setDisabledPositions(smsDisabledIndices);
                        int selectedIndex = smsOptions.indexOf(String.valueOf(selectedSms));
                        if(smsDisabledIndices.contains(selectedIndex)) {
                            smsAdapter.setSelectedPosition(defaultSmsIndex);
                            String option = smsOptions.get(defaultSmsIndex);
                            selectedSms = Integer.parseInt(option);
                        }
                        if(smsOptions.indexOf(String.valueOf(selectedSms)) > 0)
                        {
                            optionSelected[2] = false;
                            buyButton.setAlpha(1.0f);
                            buyButton.setEnabled(true);
                        }
                        else if (smsOptions.indexOf(String.valueOf(selectedSms)) == 0)
                        {
                            optionSelected[2] = true;
                            if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                            {
                                // set buyButton disabled
                                buyButton.setAlpha(0.4f);
                                buyButton.setEnabled(false);
                            }
                        }
                    }
                } else {
                    smsDisabledIndices = null;
                    smsAdapter.setDisabledPositions(smsDisabledIndices);
                }
                // The validity highlight and plan lookup come last, so they use the picks adjusted
                // above.
                validityAdapter.setSelectedPosition(position);
                updatePlanSummary();
                // Runs after updatePlanSummary so three set flags keep the button disabled even
                // when a plan matched.
                if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                {
                    // set buyButton disabled
                    buyButton.setAlpha(0.4f);
                    buyButton.setEnabled(false);
                }
            }
        });

        // Same as the data click, using flag slot 2.
        smsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                if (smsDisabledIndices != null && smsDisabledIndices.contains(position)) {
                } else {
                    selectedSms = Integer.parseInt(smsOptions.get(position));
                    updatePlanSummary();
                    smsAdapter.setSelectedPosition(position);
                    smsAdapter.notifyDataSetChanged();
                    if (position == 0)
                    {
                        optionSelected[2] = true;
                        if(optionSelected[0] && optionSelected[1] && optionSelected[2])
                        {
                            // set buyButton disabled
                            buyButton.setAlpha(0.4f);
                            buyButton.setEnabled(false);
                        }
                    }
                    else
                    {
                        optionSelected[2] = false;
                    }
                }
            }
        });

        // The buy button lives in the activity layout and is reset to enabled with its label each
        // time the view is built.
        buyButton = getActivity().findViewById(R.id.button_buy);
        buyButton.setTypeface(buttonFont);

        buyButton.setText("BUY NOW");
        buyButton.setAlpha(1.0f);
        buyButton.setEnabled(true);
        // Each press logs a select_content analytics event carrying the button's view id; the
        // details screen opens only when selectedPlan has an id.
        buyButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "" + v.getId());
                bundle.putString("item_name", "BtnBuyNow-Home");
                bundle.putString("content_type", "Button");
                analytics.logEvent("select_content", bundle);
                if (selectedPlan != null && selectedPlan.id != null) {
                    Bundle args = new Bundle();
                    args.putString("id", selectedPlan.id);
                    if (getActivity().getSupportFragmentManager() != null) {
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                        transaction.replace(R.id.body, PurchasePlanDetailsFragment.newInstance(args), "details");
                        transaction.addToBackStack(null);
                        transaction.commitAllowingStateLoss();
                    }
                }
            }
        });
        // Reset spins the icon and restores the start positions through refreshSelection.
        getActivity().findViewById(R.id.imageView_reset).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                view.startAnimation(rotateAnimation);
                refreshSelection();
            }
        });

        // Option lists span all Onnet and Anynet plans whatever net type is picked, so values
        // missing for the current type are greyed out later rather than left off. Each list is
        // stored as a JSON string under its column name and must be written before the load calls
        // below read it.
        String voiceSql = "SELECT DISTINCT voice FROM "+ApiUrls.planTable+" WHERE type='Onnet' OR type='Anynet'";
        JSONArray list = this.database.getSortedValues(voiceSql,"voice");
        SharedPrefs.saveString(getActivity(),"dalnolin","voice",list.toString());

        String dataSql = "SELECT DISTINCT data FROM "+ApiUrls.planTable+" WHERE type='Onnet' OR type='Anynet'";
        list = this.database.getSortedValues(dataSql,"data");
        SharedPrefs.saveString(getActivity(),"dalnolin","data",list.toString());

        String validitySql = "SELECT DISTINCT validity FROM "+ApiUrls.planTable+" WHERE type='Onnet' OR type='Anynet'";
        list = this.database.getSortedValues(validitySql,"validity");
        SharedPrefs.saveString(getActivity(),"dalnolin","validity",list.toString());

        String smsSql = "SELECT DISTINCT sms FROM "+ApiUrls.planTable+" WHERE type='Onnet' OR type='Anynet'";
        list = this.database.getSortedValues(smsSql,"sms");
        SharedPrefs.saveString(getActivity(),"dalnolin","sms",list.toString());

        // Each load reads back the string just saved and sets its grid's start pick.
        loadVoiceOptions();
        loadDataOptions();
        loadValidityOptions();
        loadSmsOptions();

        // Subscribes to the home messaging topic each time the view is built.
        FirebaseMessaging.getInstance().subscribeToTopic("home");

        return root;
    }
    /**
     * Clears the first-option flags each time the fragment resumes, which follows onStart's
     * refreshSelection, so the three-way disable check starts over.
     */
    @Override
    public void onResume() {
        super.onResume();
        for(int i=0;i<3;i++)
        {optionSelected[i] = false;}
    }

    /**
     * Runs after onCreateView has built the adapters, so refreshSelection can reapply start picks,
     * disabled positions and the buy button state each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshSelection();
    }
}
