/*
 * Runs the startup screen: four icons fade in one after another while a background thread
 * refreshes local data and decides which screen opens next. The worker picks one of two flows from
 * stored preferences. Users in is3gLoginMode refresh plans and settings, unless the screen was
 * opened from a notification, and then go to HomeActivity. Everyone else refreshes plans and
 * settings, after which loadConfig decides between AppstartActivity, a mobile-number lookup, or a
 * dialog pointing to system settings. The worker and the main thread share the progress counters,
 * syncDone and animationDone; the worker never leaves the screen until the last fade-in has set
 * animationDone. Returning from the settings screen with request code 201 reruns the same flow.
 */
package com.dalnolin.bridavio;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.Response;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bridavio.flextplan.verification.SettingsApi;
import com.bridavio.flextplan.verification.DeviceTokenApi;
import com.bridavio.flextplan.verification.SyncApi;
import com.bridavio.flextplan.database.PlanDatabase;
import com.bridavio.flextplan.helper.DateFormatter;
import com.bridavio.flextplan.helper.ApiClient;
import com.bridavio.flextplan.helper.UiThread;
import com.bridavio.flextplan.utils.ApiUrls;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the splash layout and launches the worker flow from onCreate; onActivityResult, onStart,
 * onStop and onNewIntent keep that flow supplied with fresh intent data and an activity-active
 * flag.
 */
public class FPSplashActivity extends AppCompatActivity {

    /**
     * The four status icons start hidden and are revealed one at a time by the chained fade-in
     * listeners set up at the end of onCreate.
     */
    private ImageView internetIcon;
    private ImageView talktimeIcon;
    private ImageView validIcon;
    private ImageView smsIcon;
    /**
     * progress counts finished startup steps and is only changed inside runnables posted through
     * UiThread.runOnMainThread, so the bar is only touched on the main thread.
     */
    ProgressBar progressBar;
    TextView syncLabel;
    /**
     * Incremented once per finished step: skipped sync, start of row insertion, each inserted plan
     * row, and a stored config; offline 3g mode adds 2 at once for the two skipped steps.
     */
    int progress = 0;
    /**
     * Starts at 3 fixed steps and grows by the number of plan rows a sync returns; for example 5
     * rows give a maximum of 8.
     */
    int progressMax = 3;
    /**
     * Set to true on the main thread only when a sync returned at least one plan row; when it is
     * still false the caller accounts for the sync step itself.
     */
    private boolean syncDone = false;
    /**
     * Written by the last fade-in listener on the main thread and polled every 400 ms by the
     * worker before any screen change, so navigation never cuts the icon sequence short.
     */
    private boolean animationDone = false;
    /**
     * True when the launching intent carries the "intent_notify" extra; in 3g login mode it makes
     * the worker skip both syncData and loadConfig and go straight to HomeActivity.
     */
    private boolean fromNotification = false;
    /**
     * Decided once in onCreate from stored preferences and read by both worker flows to choose
     * between the HomeActivity path and the loadConfig access path.
     */
    private boolean is3gLoginMode= false;


    /**
     * Sets up the full-screen splash, derives is3gLoginMode and fromNotification from preferences
     * and the intent, starts the worker thread, and then starts the icon animation chain that the
     * worker waits on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content view is set, so this call comes
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_view);



        internetIcon = findViewById(R.id.imageView_internet);
        talktimeIcon = findViewById(R.id.imageView_talktime);
        smsIcon = findViewById(R.id.imageView_sms);
        validIcon = findViewById(R.id.imageView_valid);
        syncLabel = findViewById(R.id.textView_label_sync);
        progressBar = findViewById(R.id.progress_bar_horizontal);
        // Icons stay GONE until their own fade-in starts, so each one appears exactly when its
        // animation begins.
        internetIcon.setVisibility(View.GONE);
        validIcon.setVisibility(View.GONE);
        talktimeIcon.setVisibility(View.GONE);
        smsIcon.setVisibility(View.GONE);
        syncLabel.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        // Placeholder text; syncData and loadConfig replace it with the step in progress.
        syncLabel.setText("Please wait...");

        // When "verify" exists, the mode is on if verify is true or is_3g_login_enabled is "yes";
        // when "verify" was never stored, only the is_3g_login_enabled flag counts, defaulting to
        // "no".
        if (SharedPrefs.contains(FPSplashActivity.this, "dalnolin", "verify")) {
            if (SharedPrefs.getBoolean(FPSplashActivity.this, "dalnolin", "verify") ||
                    SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "is_3g_login_enabled", "no").equals("yes")) {
                is3gLoginMode = true;

                // Runs only when registered_number is still empty; the dalnolin_number key is
                // tried first and wins over dalnolin_registered_number, and in both cases "88" is
                // prefixed, so a stored "123" becomes "88123".
                if (SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "registered_number", "").equals("") &&
                        SharedPrefs.contains(FPSplashActivity.this, "dalnolin", "dalnolin_number") &&
                        !SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "dalnolin_number", "").equals("")) { //copy a number saved under another key
                    SharedPrefs.saveString(FPSplashActivity.this, "dalnolin", "registered_number", "88"+
                            SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "dalnolin_number", ""));
                } else if (SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "registered_number", "").equals("") &&
                        SharedPrefs.contains(FPSplashActivity.this, "dalnolin", "dalnolin_registered_number") &&
                        !SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "dalnolin_registered_number", "").equals("")) { //copy a number saved under another key
                    SharedPrefs.saveString(FPSplashActivity.this, "dalnolin", "registered_number", "88"+
                            SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "dalnolin_registered_number", ""));
                }
            } else {
                // "verify" exists but is false and the 3g flag is not "yes", so the regular flow
                // runs.
                is3gLoginMode = false;
            }
        } else if (SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "is_3g_login_enabled", "no").equals("yes")) {
            is3gLoginMode = true;
        } else {
            is3gLoginMode = false;
        }

        // Only the presence of the key matters, not its value; onNewIntent repeats the same check
        // for later intents.
        if (getIntent().hasExtra("intent_notify")) {
            fromNotification = true;
            Log.d("test_bypass", "getIntent() :"+fromNotification);
        }else {
            fromNotification = false;
            Log.d("test_bypass", "getIntent() :"+fromNotification);
        }

        // Network calls, the database transaction and the sleep loops all run on this thread;
        // every view change is posted back through UiThread.runOnMainThread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                    // Regular flow: the next screen is chosen inside loadConfig, so this branch
                    // never navigates itself.
                    if (!is3gLoginMode) {
                        //Sync data from server and check if config data is available from server
                        if (AppUtils.isNetworkConnected(FPSplashActivity.this)) {
                            // syncData blocks until the sync finishes or is skipped; a skipped or
                            // empty sync leaves syncDone false, and the single step is then
                            // counted here instead.
                            syncData();
                            if (!syncDone) {
                                UiThread.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setMax(progressMax);
                                        progress++;
                                        progressBar.setProgress(progress);
                                    }
                                });
                            }
                            // Always called after syncData in this branch; it stores server
                            // settings and then either navigates or shows a dialog.
                            loadConfig();
                        } else {
                            // Offline in the regular flow: nothing is loaded and the user is
                            // offered the system settings screen; request code 201 makes
                            // onActivityResult rerun the flow after return.
                            UiThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    SweetAlertDialog alertDialog = new SweetAlertDialog(FPSplashActivity.this,
                                            SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                    alertDialog.setCustomImage(R.drawable.ic_placeholder_img);
                                    alertDialog.setTitleText(getString(R.string.str_dialog_title_no_internet));
                                    alertDialog.setContentText(getString(R.string.str_dialog_body_turn_on_internet));
                                    // The dialog can be dismissed without choosing settings, in
                                    // which case the splash simply stays open.
                                    alertDialog.setCancelable(true);
                                    alertDialog.showCancelButton(false);
                                    alertDialog.setConfirmText(getString(R.string.str_btn_label_go_to_settings));
                                    alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            startActivityForResult( new Intent(Settings.ACTION_SETTINGS), 201);
                                            sweetAlertDialog.dismissWithAnimation();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    } else {
                        // 3g login flow: this user is already set up, so the app goes to
                        // HomeActivity whatever the sync and config results are.
                        if (AppUtils.isNetworkConnected(FPSplashActivity.this)) {
                            // Launches from a notification skip the sync to open the home screen
                            // sooner.
                            if (!fromNotification) {
                                syncData();
                            }
                            // Only the maximum is refreshed here; unlike the regular flow, no step
                            // is counted for a skipped sync.
                            if (!syncDone) {
                                UiThread.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setMax(progressMax);
                                    }
                                });
                            }

                            if (!fromNotification) {
                                loadConfig();
                            }
                        } else {
                            // Offline in 3g mode: both skipped steps are counted at once and the
                            // flow still continues to HomeActivity with whatever data is already
                            // stored.
                            UiThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setMax(progressMax);
                                    progress += 2;
                                    progressBar.setProgress(progress);
                                }
                            });
                        }
                        try {

                            // Busy wait in 400 ms steps until the last fade-in ends; the
                            // navigation below never runs before that.
                            while (!animationDone) {
                                Thread.sleep(400);
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt status and then continues to navigate anyway,
                            // without waiting for the animation.
                            Thread.currentThread().interrupt();
                            e.printStackTrace();
                        }

                        UiThread.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // The data URI and every extra are forwarded to HomeActivity;
                                // getString yields null for extras that are not strings, so only
                                // string values survive the copy.
                                Intent intent = new Intent(FPSplashActivity.this, HomeActivity.class);
                                intent.setData(getIntent().getData());
                                if (getIntent().getExtras()!=null) {
                                    for (String key : getIntent().getExtras().keySet()) {
                                        String value = getIntent().getExtras().getString(key);
                                        intent.putExtra(key, value);
                                        Log.d("dalnolin", "FPSplashActivity Key: " + key + " Value: " + value);
                                    }
                                    // Cleared only when the launching intent actually carried
                                    // extras.
                                    ApiUrls.launchExtrasHandled = false;
                                }
                                // Fills the bar completely right before the screen change,
                                // whatever the step count reached.
                                progressBar.setProgress(progressBar.getMax());
                                startActivity(intent);
                                finish();
                                // Must follow startActivity and finish to replace the default
                                // transition with the slide-in pair.
                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                            }
                        });
                    }


            }
        }).start();
        // Four separate Animation instances are needed because each is attached to its own view
        // and carries its own listener; the chain runs internet, talktime, valid, sms.
        Animation internetFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        Animation talkTimeFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        Animation validityFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        Animation smsFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        // Attaching the first animation starts the chain; every later link is attached only from
        // the previous link's onAnimationEnd.
        internetIcon.setAnimation(internetFadeIn);

        // Shows the first icon as its fade begins and hands over to the talktime icon when it
        // ends.
        internetFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                internetIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Attaching the next animation here is what keeps the icons strictly sequential
                // instead of fading together.
                talktimeIcon.setAnimation(talkTimeFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Second link: reveals the talktime icon and queues the validity fade-in.
        talkTimeFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                talktimeIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                validIcon.setAnimation(validityFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Third link: reveals the validity icon and queues the sms fade-in.
        validityFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                validIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                smsIcon.setAnimation(smsFadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Last link: its end is the only place animationDone becomes true.
        smsFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                smsIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Releases every wait loop in the worker flows, including those in loadConfig and
                // the rerun from onActivityResult.
                animationDone = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });



    }


    /**
     * Replaces the local plan table with the server's list at most once a day; runs on the worker
     * thread and blocks on the network call. On success it stores the new hash, the sync time and
     * daily_sync_successful true; on any failure those stay unchanged and daily_sync_successful
     * stays false.
     */
    private void syncData() {
        UiThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                syncLabel.setText("Updating data...");
            }
        });
        // The far-past default makes the first launch always count as due for a sync.
        String lastSyncTime = SharedPrefs.getString(FPSplashActivity.this,
                "dalnolin", "last_sync_time", "1970-01-01 00:00:01");
        Calendar calStart = Calendar.getInstance();
        // Parsed with the same pattern used when the time is saved at the end of a successful
        // sync.
        Date startDate = DateFormatter.parse(lastSyncTime, "yyyy-MM-dd HH:mm:ss");
        calStart.setTime(startDate);
        // Integer division floors to whole days: a last sync 30 hours ago gives 1 and syncs again,
        // 20 hours ago gives 0 and skips.
        long diffInDays = (System.currentTimeMillis() - calStart.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
        if (diffInDays >= 1) {
            // Cleared before the attempt so that a failed or offline attempt leaves the flag false
            // until a sync succeeds.
            SharedPrefs.saveBoolean(FPSplashActivity.this,
                    "dalnolin", "daily_sync_successful", false);
            if (AppUtils.isNetworkConnected(FPSplashActivity.this)){
                // The fixed default is sent when no hash has been stored yet; afterwards the hash
                // from the last successful sync is sent.
                String lastSyncHash = SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "last_sync_hash", "2ee4303c58df2a2b51a35c0d63b1d4e2");
                // Blocking call carrying the stored hash and the app version code as a string.
                final SyncApi.SyncResponse syncResponse = new SyncApi().sync(lastSyncHash,
                        Integer.toString(AppUtils.getVersionCode(FPSplashActivity.this)));
                // Both values are required; if either is null nothing is written and the flag
                // stays false.
                if (syncResponse.syncResult!=null && syncResponse.lastSyncHash!=null) {
                        UiThread.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // An empty result array leaves progressMax and syncDone unchanged,
                                // so the caller counts the step instead.
                                if (syncResponse.syncResult.length()>0) {
                                    progressMax += syncResponse.syncResult.length();
                                    progressBar.setMax(progressMax);
                                    syncDone = true;
                                }
                            }
                        });
                    // Opened before the transaction; rows are written through the PlanDatabase
                    // helpers rather than directly.
                    SQLiteDatabase db = PlanDatabase.getInstance(FPSplashActivity.this).getWritableDatabase();

                    /**
                     * inserting rows
                     * */
                    UiThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Counts the start of the insertion as one step before any row is
                            // written.
                            progress++;
                            progressBar.setProgress(progress);
                        }
                    });
                    // Clearing and inserting share one transaction, so the table is either fully
                    // replaced or left as it was.
                    db.beginTransaction();
                    try {
                        // Old plans are removed first; if a row fails later, the rollback in
                        // finally brings them back.
                        PlanDatabase.clearPlans(db);
                        for (int i=0; i<syncResponse.syncResult.length(); i++) {


                            // Every row must carry all eight keys; a missing key throws
                            // JSONException and rolls back the whole replacement.
                            JSONObject jObj = syncResponse.syncResult.getJSONObject(i);
                            ContentValues cv = new ContentValues();
                            cv.put("id",jObj.getString("id"));
                            cv.put("type",jObj.getString("type"));
                            cv.put("voice",jObj.getString("voice"));
                            cv.put("data",jObj.getString("data"));
                            cv.put("sms",jObj.getString("sms"));
                            cv.put("validity",jObj.getString("validity"));
                            cv.put("price_with_sd_vat",jObj.getString("price_with_sd_vat"));
                            cv.put("discount", jObj.getString("discount"));
                            PlanDatabase.insertPlan(db, cv);
                            // One step per inserted row, matching the amount added to progressMax
                            // earlier.
                            UiThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress++;
                                    progressBar.setProgress(progress);
                                }
                            });
                        }
                        // Marks the transaction for commit; the actual commit happens in
                        // endTransaction in finally.
                        db.setTransactionSuccessful();
                        // Saved only after all rows were inserted, so a failed sync resends the
                        // previous hash next time.
                        SharedPrefs.saveString(FPSplashActivity.this,
                                "dalnolin", "last_sync_hash", syncResponse.lastSyncHash);
                        // Subscribes this device to the messaging topic named after the new hash.
                        FirebaseMessaging.getInstance().subscribeToTopic(syncResponse.lastSyncHash);
                        // Stored in the pattern syncData parses, restarting the one-day interval
                        // from now.
                        SharedPrefs.saveString(FPSplashActivity.this, "dalnolin", "last_sync_time",
                                DateFormatter.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"));
                        SharedPrefs.saveBoolean(FPSplashActivity.this,
                                "dalnolin", "daily_sync_successful", true);
                    } catch (JSONException e) {
                            e.printStackTrace();
                    } finally {
                        // Commits when setTransactionSuccessful was reached and rolls back
                        // otherwise, including after a JSONException.
                        db.endTransaction();
                    }
                }
            }
        } else {
            // Less than a day since the last sync counts as success without any network call.
            SharedPrefs.saveBoolean(FPSplashActivity.this,
                    "dalnolin", "daily_sync_successful", true);
        }
    }

    /**
     * Fetches server settings and copies them into preferences on a 200, then in the regular flow
     * decides access: straight to AppstartActivity, a mobile-number lookup, or a dialog asking to
     * use mobile data. In 3g login mode it only stores settings and returns, leaving navigation to
     * the caller.
     */
    private void loadConfig() {
        UiThread.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                syncLabel.setText("Configuring settings..");
            }
        });
        // Blocking call with the app version code; the result is read from its status code and
        // fields.
        final SettingsApi.SettingsResponse configResponse = new SettingsApi().fetchSettings(Integer.toString(AppUtils.getVersionCode(FPSplashActivity.this)));
        // Any other status keeps the previously stored settings, and the access decision below
        // then works from them or their defaults.
        if (configResponse.statusCode == 200) {
            SharedPrefs.saveBoolean(FPSplashActivity.this,
                    "dalnolin", "3g_only_enabled", configResponse.check3gLogin);
            SharedPrefs.saveBoolean(FPSplashActivity.this,
                    "dalnolin", "3g_only_fallback_enabled", configResponse.check3gLoginFallback);
            SharedPrefs.saveBoolean(FPSplashActivity.this,
                    "dalnolin", "gift_enabled", configResponse.giftToOther);
            // Labels and values are replaced together and only when both are non-empty, so the two
            // stored arrays always come from the same response.
            if (configResponse.netTypeLabels!=null && configResponse.netTypeLabels.length() > 0 &&
                    configResponse.netTypeValues!=null && configResponse.netTypeValues.length() > 0){
                SharedPrefs.saveJsonArray(FPSplashActivity.this,
                        "dalnolin", "net_type_labels", configResponse.netTypeLabels);
                SharedPrefs.saveJsonArray(FPSplashActivity.this,
                        "dalnolin", "net_type_values", configResponse.netTypeValues);
            }
            // Unlike the arrays, the remaining fields are written as received, whatever their
            // values.
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "pref_balance_check_option", configResponse.balanceCheckOption);
            SharedPrefs.saveInt(FPSplashActivity.this,
                    "dalnolin", "otp_request_threshold", configResponse.otpRequestThreshold);
            SharedPrefs.saveInt(FPSplashActivity.this,
                    "dalnolin", "otp_wrong_attempt_threshold", configResponse.wrongPinThreshold);

            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "welcome_screen_text_content", configResponse.registrationSuccessContent);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "success_button_text", configResponse.successButtonText);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "share_with_friends_content", configResponse.shareWithFriendText);
            SharedPrefs.saveInt(FPSplashActivity.this,
                    "dalnolin", "opt_position", configResponse.optPosition);
            SharedPrefs.saveInt(FPSplashActivity.this,
                    "dalnolin", "opt_no_of_digits", configResponse.optDigitCount);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offers_url", configResponse.offersUrl);

            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "success_greeting_title", configResponse.successTitle);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "success_greeting_content", configResponse.purchaseSuccessContent);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "recommended_app_title", configResponse.recommendedAppTitle);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "recommended_offer_title", configResponse.recommendedOfferTitle);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "success_thanks_text", configResponse.thanksText);

            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "app_image_1", configResponse.appImage1);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "app_image_2", configResponse.appImage2);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "app_image_3", configResponse.appImage3);

            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "app_link_1", configResponse.appImage1Link);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "app_link_2", configResponse.appImage2Link);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "app_link_3", configResponse.appImage3Link);

            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offer_image_1", configResponse.offerImage1);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offer_image_2", configResponse.offerImage2);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offer_image_3", configResponse.offerImage3);

            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offer_link_1", configResponse.offerImage1Link);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offer_link_2", configResponse.offerImage2Link);
            SharedPrefs.saveString(FPSplashActivity.this,
                    "dalnolin", "offer_link_3", configResponse.offerImage3Link);

            // One step for a stored config; nothing is counted when the status is not 200.
            UiThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    progress++;
                    progressBar.setProgress(progress);
                }
            });
        }

            // Without a 200 the settings stored earlier (or their defaults) decide the access
            if (!is3gLoginMode) {
                // Regular flow only; 3g login mode returns here and its caller opens HomeActivity.
                UiThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        syncLabel.setText("Configuring access...");
                    }
                });
                // With 3g-only login off, the else branch below goes straight to AppstartActivity
                // after the animation.
                if (SharedPrefs.getBoolean(FPSplashActivity.this, "dalnolin",
                        "3g_only_enabled")) {
                    // Checks whether any mobile network is currently connected; is3g only reflects
                    // that, not the network generation.
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean is3g = false;

                    // API 21 and later walk all networks and stop at the first connected mobile
                    // one; older versions ask for the mobile type directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Network[] networks = cm.getAllNetworks();
                        NetworkInfo networkInfo;
                        for (Network mNetwork : networks) {
                            networkInfo = cm.getNetworkInfo(mNetwork);
                            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                if (networkInfo.isConnected()){
                                    is3g = true;
                                    break;
                                }
                            }
                        }
                    }else {
                        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                        if (networkInfo != null && networkInfo.isConnected()) {
                            is3g = true;
                        }
                    }

                    // A connected mobile network allows asking the server for this device's
                    // number.
                    if (is3g) {
                        //proceed with 3g only login
                        Response response = null;
                        // Posts an empty JSON body with the version code; an IOException is logged
                        // and leaves response null, which falls through to the no-mobile-data
                        // path.
                        try {
                            response = ApiClient.postJsonCleartext("http://mobile-api.example:8080/api/v1/myphone_number",
                                    "{}", Integer.toString(AppUtils.getVersionCode(FPSplashActivity.this)));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        int statusCode;
                        if (response!=null) {
                            try {
                                JSONObject jObj;
                                // Reads the whole body as a string; a read failure, unparsable
                                // JSON or a missing status_code all land in the catch blocks
                                // below.
                                jObj = new JSONObject(response.body().string());
                                statusCode = jObj.getInt("status_code");

                                if (statusCode == 200) {
                                    String registeredNumber;
                                    // The number is stored with a single "88" prefix: "123"
                                    // becomes "88123" while "88123" stays as it is.
                                    if (!jObj.getString("message").startsWith("88")) {
                                        registeredNumber = "88" + jObj.getString("message");
                                    } else {
                                        registeredNumber = jObj.getString("message");
                                    }
                                    SharedPrefs.saveString(FPSplashActivity.this, "dalnolin",
                                            "registered_number", registeredNumber);

                                    // These two values make onCreate choose 3g login mode on the
                                    // next launch.
                                    SharedPrefs.saveString(FPSplashActivity.this, "dalnolin", "is_3g_login_enabled", "yes");
                                    SharedPrefs.saveBoolean(FPSplashActivity.this, "dalnolin", "verify", true);

                                    FirebaseMessaging.getInstance().subscribeToTopic("registered");

                                    //send the saved FCM instance id together with the registered number
                                    if (!SharedPrefs.getBoolean(FPSplashActivity.this, "dalnolin", "on_refresh_fcm_iid_saved")){
                                        // Sent at most once: the flag is set only after the device
                                        // token call returns 200, so a failed call is retried on
                                        // the next successful lookup.
                                        String fcmDeviceID = SharedPrefs.getString(FPSplashActivity.this, "dalnolin", "fcm_device_instance_id", null);
                                        if (fcmDeviceID != null
                                                && new DeviceTokenApi().saveDeviceToken(registeredNumber, fcmDeviceID).statusCode == 200) {
                                            SharedPrefs.saveBoolean(FPSplashActivity.this, "dalnolin",
                                                    "on_refresh_fcm_iid_saved", true);
                                        }

                                    }

                                    // Waits for the icon sequence before leaving, like every other
                                    // navigation path.
                                    try {

                                        while (!animationDone) {
                                            Thread.sleep(400);
                                        }
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        e.printStackTrace();
                                    }

                                    UiThread.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setProgress(progressBar.getMax());
                                            Intent intent = new Intent(FPSplashActivity.this, AppstartActivity.class);
                                            // Tells AppstartActivity, through this extra set to 1,
                                            // that the number is already known.
                                            intent.putExtra("intent_key_bypass_verification_fragment", 1);
                                            startActivity(intent);
                                            finish();
                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                        }
                                    });
                                    // Returning skips the is3g fallback check below, which would
                                    // otherwise navigate a second time.
                                    return;

                                } else {
                                    //registration failed
                                    if (SharedPrefs.getBoolean(FPSplashActivity.this,
                                            "dalnolin","3g_only_fallback_enabled")) {
                                        // Lookup answered with a non-200 status and fallback is
                                        // enabled: open AppstartActivity without the bypass extra.
                                        try {

                                            while (!animationDone) {
                                                Thread.sleep(400);
                                            }
                                        } catch (InterruptedException e) {
                                            Thread.currentThread().interrupt();
                                            e.printStackTrace();
                                        }
                                        UiThread.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setProgress(progressBar.getMax());
                                                Intent intent = new Intent(FPSplashActivity.this, AppstartActivity.class);
                                                startActivity(intent);
                                                finish();
                                                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                            }
                                        });
                                        // Returning keeps the failed lookup from reaching the
                                        // fallback check below a second time.
                                        return;
                                    } else {
                                        //ask the user to connect through mobile data
                                        UiThread.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Fallback disabled: the user stays on the splash
                                                // and is pointed to settings; returning with code
                                                // 201 reruns the flow.
                                                SweetAlertDialog alertDialog = new SweetAlertDialog(FPSplashActivity.this,
                                                        SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                                alertDialog.setCustomImage(R.drawable.ic_placeholder_img);
                                                alertDialog.setTitleText(getString(R.string.str_dialog_title_no_internet));
                                                alertDialog.setContentText(getString(R.string.str_dialog_body_use_gp_internet_for_login));
                                                alertDialog.setCancelable(true);
                                                alertDialog.showCancelButton(false);
                                                alertDialog.setConfirmText(getString(R.string.str_btn_label_go_to_settings));
                                                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        startActivityForResult( new Intent(Settings.ACTION_SETTINGS), 201);
                                                        sweetAlertDialog.dismissWithAnimation();
                                                    }

                                                });
                                                alertDialog.show();
                                            }
                                        });
                                        // Returning prevents the dialog below from being shown a
                                        // second time.
                                        return;
                                    }
                                }


                            } catch (JSONException e) {
                                // A parse or read failure is only logged, and the flow continues
                                // as if no mobile data were available.
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                        // No answer or an unreadable one: go on as without mobile data
                        is3g = false;
                    }
                    // Reached with no connected mobile network, no response, or an unreadable
                    // response; the fallback setting picks between AppstartActivity and a dialog.
                    if (!is3g) {
                        if (SharedPrefs.getBoolean(FPSplashActivity.this, "dalnolin",
                                "3g_only_fallback_enabled")) {
                            try {

                                while (!animationDone) {
                                    Thread.sleep(400);
                                }
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                e.printStackTrace();
                            }

                            UiThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setProgress(progressBar.getMax());
                                    Intent intent = new Intent(FPSplashActivity.this, AppstartActivity.class);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                }
                            });
                        } else {


                            // Fallback disabled and no usable mobile data: the user stays on the
                            // splash with a dialog; returning from settings with code 201 reruns
                            // the flow.
                            UiThread.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    //ask the user to connect through mobile data
                                    SweetAlertDialog alertDialog = new SweetAlertDialog(FPSplashActivity.this,
                                            SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                    alertDialog.setCustomImage(R.drawable.ic_placeholder_img);
                                    alertDialog.setTitleText(getString(R.string.str_dialog_title_use_gp_internet));
                                    alertDialog.setContentText(getString(R.string.str_dialog_body_use_gp_internet_for_login));
                                    alertDialog.setCancelable(true);
                                    alertDialog.showCancelButton(false);
                                    alertDialog.setConfirmText(getString(R.string.str_btn_label_go_to_settings));
                                    alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 201);
                                            sweetAlertDialog.dismissWithAnimation();
                                        }

                                    });
                                    alertDialog.show();
                                }
                            });
                        }
                    }
                } else {
                    // 3g-only login disabled: every user goes to AppstartActivity once the
                    // animation ends.
                    try {

                        while (!animationDone) {
                            Thread.sleep(400);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                    }

                    UiThread.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progressBar.getMax());
                            Intent intent = new Intent(FPSplashActivity.this, AppstartActivity.class);
                            startActivity(intent);
                            finish();
                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    });
                }
            }
    }

    /**
     * Only request code 201, used by every settings dialog, triggers the rerun; the result code is
     * ignored because connectivity is checked again anyway.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 201) {
            // A Handler built without a looper argument posts to the calling thread, here the main
            // thread, so the delayed runnable runs there after 2000 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // run the startup flow again after returning from the settings screen
                    if (MyApplication.isActive()) {
                        // The rerun starts its own worker thread because it repeats the same
                        // blocking network and sleep steps as onCreate.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Mirrors the regular flow from onCreate: sync and config when
                                // online, otherwise the same dialog, which can lead back here
                                // again.
                                if (!is3gLoginMode) {
                                    if (AppUtils.isNetworkConnected(FPSplashActivity.this)){
                                        syncData();
                                        if (!syncDone) {
                                            UiThread.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setMax(progressMax);
                                                    progress++;
                                                    progressBar.setProgress(progress);
                                                }
                                            });
                                        }
                                        loadConfig();
                                    } else {
                                        UiThread.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SweetAlertDialog alertDialog = new SweetAlertDialog(FPSplashActivity.this,
                                                        SweetAlertDialog.CUSTOM_IMAGE_TYPE);
                                                alertDialog.setCustomImage(R.drawable.ic_placeholder_img);
                                                alertDialog.setTitleText(getString(R.string.str_dialog_title_no_internet));
                                                alertDialog.setContentText(getString(R.string.str_dialog_body_turn_on_internet));
                                                alertDialog.setCancelable(true);
                                                alertDialog.showCancelButton(false);
                                                alertDialog.setConfirmText(getString(R.string.str_btn_label_go_to_settings));
                                                alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                        startActivityForResult( new Intent(Settings.ACTION_SETTINGS), 201);
                                                        sweetAlertDialog.dismissWithAnimation();
                                                    }

                                                });
                                                alertDialog.show();
                                            }
                                        });
                                    }

                                } else {
                                    // Mirrors the 3g login flow from onCreate, using the
                                    // fromNotification value possibly refreshed by onNewIntent.
                                    if (AppUtils.isNetworkConnected(FPSplashActivity.this)){
                                        if (!fromNotification) {
                                            syncData();
                                        }
                                        if (!syncDone) {
                                            UiThread.runOnMainThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    progressBar.setMax(progressMax);
                                                }
                                            });
                                        }

                                        if (!fromNotification) {
                                            loadConfig();
                                        }
                                    } else {
                                        // Offline again: both skipped steps are counted at once
                                        // and HomeActivity still opens.
                                        UiThread.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setMax(progressMax);
                                                progress += 2;
                                                progressBar.setProgress(progress);
                                            }
                                        });
                                    }

                                    try {

                                        // Same 400 ms polling wait; after returning from settings
                                        // the animation has usually already finished, so this loop
                                        // usually exits at once.
                                        while (!animationDone) {
                                            Thread.sleep(400);
                                        }
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                        e.printStackTrace();
                                    }

                                    UiThread.runOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Uses getIntent, so extras delivered through
                                            // onNewIntent are the ones forwarded to HomeActivity.
                                            Intent intent = new Intent(FPSplashActivity.this, HomeActivity.class);
                                            intent.setData(getIntent().getData());
                                            if (getIntent().getExtras()!=null) {
                                                for (String key : getIntent().getExtras().keySet()) {
                                                    String value = getIntent().getExtras().getString(key);
                                                    intent.putExtra(key, value);
                                                    Log.d("dalnolin", "FPSplashActivity Key: " + key + " Value: " + value);
                                                }
                                                ApiUrls.launchExtrasHandled = false;
                                            }
                                            progressBar.setProgress(progressBar.getMax());
                                            startActivity(intent);
                                            finish();
                                            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                                        }
                                    });
                                }

                            }
                        }).start();
                    }
                }
            }, 2000);
        }
    }

    /**
     * onStart and onStop together keep the MyApplication active flag that the delayed rerun in
     * onActivityResult checks before starting.
     */
    @Override
    public void onStart() {
        super.onStart();
        MyApplication.activate();


    }

    @Override
    public void onStop() {
        super.onStop();
        // Once stopped, the flag is cleared, so a rerun whose delay expires while the activity is
        // in the background does nothing.
        MyApplication.deactivate();


    }

    /**
     * Replaces the stored intent so later navigation forwards the newest data and extras, and
     * refreshes fromNotification; it does not restart the worker flow.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        if (intent.hasExtra("intent_notify")) {
            fromNotification = true;
            Log.d("test_bypass", "onNewIntent :"+fromNotification);
        }else {
            fromNotification = false;
            Log.d("test_bypass", "onNewIntent :"+fromNotification);
        }
    }
}
