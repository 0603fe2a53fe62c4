/*
 * Sends the typed number to the proxy verify call and turns the reply into dialogs and, for some
 * replies, a local plan refresh. run waits for the reply, then posts one main-thread task that
 * closes the fragment's progress dialog and branches on the status. The refresh starts its own
 * worker thread, which rewrites the plan table and the sync preferences. That thread posts back to
 * the main thread to report completion and, on every path, to close the progress dialog. The
 * fragment's mobileNumberInput, progressDialog, openVerification and showUpdateCompletedDialog are
 * shared state reached through the fragment field.
 */
package com.bridavio.flextplan.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.helper.DateFormatter;
import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.verification.VerifyMeProxyApi;
import com.dalnolin.bridavio.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that sends only the typed target number to the proxy verify call and handles the
 * reply on the main thread. A status of 200 continues through openVerification, 409 may refresh the
 * plan table, and 408 and every other status, 403 included, show the server's message.
 */
final class VerifyMeProxyRunnable implements Runnable {
    /**
     * Read from all three threads this class uses, each time through getActivity, so the fragment
     * must still be attached whenever a step runs.
     */
    final PurchasePlanDetailsFragment fragment;

    VerifyMeProxyRunnable(PurchasePlanDetailsFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The verify call returns its reply directly, so run holds its thread until the reply arrives;
     * only the handling moves to the main thread.
     */
    @Override
    public final void run() {
        // This default applies until a plan refresh stores the hash that the server returns.
        String lastSyncHash = SharedPrefs.getString(this.fragment.getActivity(), "dalnolin", "last_sync_hash", "2ee4303c58df2a2b51a35c0d63b1d4e2");
        // Numbers are sent without the leading "88" country code
        String forMobileNumber = this.fragment.mobileNumberInput.getText().toString();
        if (this.fragment.mobileNumberInput.getText().toString().startsWith("88")) {
            // Example: "8801234567890" is sent as "01234567890".
            forMobileNumber = this.fragment.mobileNumberInput.getText().toString().substring(2);
        }
        // Unlike the gift path, this sends no registered or gift number, only the target number,
        // version code and last sync hash.
        final VerifyMeProxyApi.VerifyMeProxyResponse response = new VerifyMeProxyApi().verifyMeProxy(forMobileNumber, Integer.toString(AppUtils.getVersionCode(this.fragment.getActivity())), lastSyncHash);

        // The reply is handled on the main thread because it shows dialogs.
        UiThread.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                // Closed before any branch, so every outcome starts with no progress shown; the
                // 409 refresh shows it again.
                if (fragment.progressDialog != null) {
                    fragment.progressDialog.dismiss();
                }
                SweetAlertDialog sDialog;
                // A 200 reply with updateInfo "1" shows an update prompt first; with no
                // updateInfo, or any other value, the flow continues at once.
                if (response.statusCode == 200) {
                    // updateInfo and forceUpdate are compared as strings, so null or any value
                    // other than "1" means no update or not forced.
                    if (response.updateInfo != null) {
                        if (response.updateInfo.equals("1")) {
                            // forceUpdate is read only when an update is offered, and a null value
                            // makes the update optional.
                            boolean isForceUpdate = false;
                            if (response.forceUpdate != null) {
                                isForceUpdate = response.forceUpdate.equals("1");
                            }
                            sDialog = new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE);
                            sDialog.setTitleText("Update!");
                            sDialog.setContentText("New Update Available!\nPress OK to update now.");
                            // A forced update cannot be dismissed with back and gets no CANCEL
                            // button, so the store is its only action.
                            sDialog.setCancelable(!isForceUpdate);
                            sDialog.showCancelButton(!isForceUpdate);
                            sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public final void onClick(SweetAlertDialog dialog) {
                                    dialog.dismissWithAnimation();
                                    Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalnolin.bridavio"));
                                    // OK opens the app's store page and ends the flow there;
                                    // openVerification is not called on this path.
                                    fragment.startActivity(playIntent);
                                }
                            });
                            // Only an optional update gets CANCEL, which continues through
                            // openVerification.
                            if (!isForceUpdate) {
                                sDialog.setCancelText("CANCEL");
                                sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public final void onClick(SweetAlertDialog dialog) {
                                        dialog.dismissWithAnimation();
                                        fragment.openVerification();
                                    }
                                });
                            }
                            sDialog.show();
                            // Returning here keeps the flow from reaching openVerification while
                            // the prompt is shown; it continues only through CANCEL.
                            return;
                        }
                        // An updateInfo that is present but not "1" continues as if no update were
                        // offered.
                        fragment.openVerification();
                        return;
                    }
                    fragment.openVerification();
                    return;
                } else if (response.statusCode == 409) {
                    // Becomes true only when this branch shows its update prompt, which later
                    // stops the refresh from showing its completion dialog on top.
                    boolean hasUpdate = false;
                    if (response.updateInfo != null && response.updateInfo.equals("1")) {
                        hasUpdate = true;
                        boolean isForceUpdate = false;
                        if (response.forceUpdate != null) {
                            isForceUpdate = response.forceUpdate.equals("1");
                        }
                        // Same prompt as the 200 branch; only the CANCEL action differs.
                        sDialog = new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE);
                        sDialog.setTitleText("Update!");
                        sDialog.setContentText("New Update Available!\nPress OK to update now.");
                        sDialog.setCancelable(!isForceUpdate);
                        sDialog.showCancelButton(!isForceUpdate);
                        if (!isForceUpdate) {
                            sDialog.setCancelText("CANCEL");
                            // Here CANCEL empties the back stack instead of continuing.
                            sDialog.setCancelClickListener(new ClearBackStackListener(fragment));
                        }
                        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public final void onClick(SweetAlertDialog dialog) {
                                dialog.dismissWithAnimation();
                                Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.dalnolin.bridavio"));
                                fragment.startActivity(playIntent);
                            }
                        });
                        sDialog.show();
                    }
                    // The response may carry fresh plan data that replaces the local plan table
                    if (response.result != null && response.result.has("update")) {
                        // The progress dialog is reused with new text for the refresh.
                        if (fragment.progressDialog != null) {
                            fragment.progressDialog.setDetailsLabel("Updating data...");
                            if (!fragment.progressDialog.isShowing()) {
                                // Shown again because the first step of the reply handling has
                                // already closed it, so the refresh has a visible wait.
                                fragment.progressDialog.show();
                            }
                        }
                        // Captured so the follow-up step is skipped while the update prompt is on
                        // screen.
                        final boolean wasDialogShown = hasUpdate;
                        // Database and preference writes run off the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    // An "update" value other than "1" writes nothing, but the
                                    // finally block still runs.
                                    if (response.result.getString("update").equals("1")) {
                                        // The rows sit at result.updates.plan.result, and a
                                        // missing level throws JSONException before anything is
                                        // written.
                                        JSONArray planResult = response.result.getJSONObject("updates").getJSONObject("plan").getJSONArray("result");
                                        // An empty result array keeps the current rows; the new
                                        // sync hash is still saved.
                                        if (planResult.length() > 0) {
                                            SQLiteDatabase db = PlanDatabase.getInstance(fragment.getActivity()).getWritableDatabase();
                                            // Clearing and inserting share one transaction. If any
                                            // row throws JSONException, setTransactionSuccessful
                                            // is skipped and endTransaction rolls back, so the old
                                            // rows remain instead of a partial table. Example:
                                            // with three plans and the second missing "discount",
                                            // the table keeps its previous contents.
                                            db.beginTransaction();
                                            try {
                                                PlanDatabase.clearPlans(db);
                                                // Each array element becomes one row through
                                                // insertPlan, in array order.
                                                for (int i = 0; i < planResult.length(); i++) {
                                                    JSONObject innerData = planResult.getJSONObject(i);
                                                    ContentValues contentValues = new ContentValues();
                                                    // All fields are read with getString, so a missing
                                                    // key throws JSONException and ends the refresh at
                                                    // the catch.
                                                    contentValues.put("id", innerData.getString("id"));
                                                    contentValues.put("type", innerData.getString("type"));
                                                    contentValues.put("voice", innerData.getString("voice"));
                                                    contentValues.put("data", innerData.getString("data"));
                                                    contentValues.put("sms", innerData.getString("sms"));
                                                    contentValues.put("validity", innerData.getString("validity"));
                                                    contentValues.put("price_with_sd_vat", innerData.getString("price_with_sd_vat"));
                                                    contentValues.put("discount", innerData.getString("discount"));
                                                    PlanDatabase.insertPlan(db, contentValues);
                                                }
                                                db.setTransactionSuccessful();
                                            } finally {
                                                // Runs on every path and commits only after
                                                // setTransactionSuccessful has been called.
                                                db.endTransaction();
                                            }
                                        }
                                        // The hash saved here is sent as lastSyncHash on the next
                                        // verify call.
                                        String newSyncHash = response.result.getJSONObject("updates").getJSONObject("plan").getString("last_sync_hash");
                                        // If the reply lacks last_sync_hash, the getString above
                                        // throws after the table was committed. The new rows then
                                        // stay, the stored hash, sync time and topic remain
                                        // unchanged, and no completion dialog appears.
                                        SharedPrefs.saveString(fragment.getActivity(), "dalnolin", "last_sync_hash", newSyncHash);
                                        // The new hash also names the messaging topic the device
                                        // joins.
                                        FirebaseMessaging.getInstance().subscribeToTopic(newSyncHash);
                                        SharedPrefs.saveString(fragment.getActivity(), "dalnolin", "last_sync_time", DateFormatter.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                                        UiThread.runOnMainThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                // Runs only when no update prompt was shown.
                                                if (!wasDialogShown) {
                                                    fragment.showUpdateCompletedDialog();
                                                }
                                            }
                                        });
                                    }
                                } catch (JSONException e) {
                                    // A malformed reply is only logged; the user sees no error.
                                    e.printStackTrace();
                                } finally {
                                    // Runs on every path, including a JSON failure, so the
                                    // progress dialog is handled after each refresh attempt.
                                    UiThread.runOnMainThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // Closes only a dialog that is still showing, such as
                                            // the one shown again when the refresh began.
                                            if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
                                                fragment.progressDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                    // A 409 with neither an update prompt nor an "update" key ends here with
                    // nothing on screen, since the progress dialog was already closed.
                    return;
                } else if (response.statusCode == 408) {
                    // The 408 alert cannot be dismissed with back; OK is the only way out.
                    sDialog = new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.ERROR_TYPE);
                    // The title comes from a string resource and the text from the server's
                    // message.
                    sDialog.setTitleText(fragment.getString(R.string.purchase_validatation_code_408_title));
                    sDialog.setContentText(response.message);
                    sDialog.setCancelable(false);
                    sDialog.showCancelButton(false);
                    sDialog.setConfirmText("OK");
                    sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public final void onClick(SweetAlertDialog dialog) {
                            dialog.dismissWithAnimation();
                        }
                    });
                    sDialog.show();
                    return;
                }
                // Every status not handled above, 403 included, ends here with the server's
                // message in a cancellable alert.
                sDialog = new SweetAlertDialog(fragment.getActivity(), SweetAlertDialog.WARNING_TYPE);
                sDialog.setTitleText("Purchase plan");
                sDialog.setContentText(response.message);
                // Unlike the 408 alert, this one can be dismissed with back, and OK only closes
                // it; neither path continues the flow.
                sDialog.setCancelable(true);
                sDialog.showCancelButton(false);
                sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public final void onClick(SweetAlertDialog dialog) {
                        dialog.dismissWithAnimation();
                    }
                });
                sDialog.show();
            }
        });
    }
}
