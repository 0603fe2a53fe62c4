/*
 * Sets up process-wide state when the app process starts: it installs multidex, initializes
 * Firebase and the Facebook SDK, and loads the bundled fonts into the shared Fonts map. When the
 * device is online, it also fetches the advertising id off the main thread and reports it to a
 * tracking URL, but only when the id differs from the one saved in SharedPrefs. It also holds a
 * static activity flag, a static context, a lazily created analytics Tracker and the current
 * BaseUpdatableActivity. The Tracker and the activity sit behind synchronized accessors.
 */
package com.dalnolin.bridavio;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import okhttp3.Response;

import com.bridavio.flextplan.helper.ApiClient;
import com.bridavio.flextplan.utils.AppUtils;
import com.bridavio.flextplan.utils.SharedPrefs;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.HashMap;

public class MyApplication extends Application {

    /**
     * Process-wide flag, false at start, changed only through activate and deactivate.
     */
    private static boolean active;
    /**
     * Assigned at the start of onCreate and null before that.
     */
    public static Context appContext;
    /**
     * Written in the id task's onPostExecute, which runs on the main thread.
     */
    String advertisingId = null;

    public static boolean isActive() {
        return active;
    }

    public static void activate() {
        active = true;
    }

    public static void deactivate() {
        active = false;
    }

    private BaseUpdatableActivity currentActivity = null;

    private Tracker tracker;

    /**
     * Creates the tracker on the first call; synchronized so that concurrent first calls still
     * share one Tracker.
     */
    public final synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker();
        }
        return tracker;
    }

    /**
     * Synchronized with getCurrentActivity so that a reader on another thread sees the latest
     * value.
     */
    public final synchronized void setCurrentActivity(BaseUpdatableActivity activity) {
        this.currentActivity = activity;
    }

    public final synchronized BaseUpdatableActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run here, before onCreate, so that classes in the secondary dex files can be loaded
        // once onCreate starts touching them.
        MultiDex.install(this);
    }


    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        FirebaseApp.initializeApp(appContext);
        FacebookSdk.sdkInitialize(appContext);
        super.onCreate();

        // Load every bundled font, keyed by its file name without the extension
        Fonts.fontMap =  new HashMap<String, Typeface>();
        try {


            // The map key is cut at the last dot, so every asset under fonts/ needs a dot in its
            // name; for example "Arial.ttf" is stored under "Arial".
            for (String path: getAssets().list("fonts")) {
                Typeface typeFace = Typeface.createFromAsset(getAssets(),"fonts/"+path);
                Fonts.fontMap.put(path.substring(0,path.lastIndexOf(".")),typeFace);
                Log.d("FontUtils","fonts"+path.substring(0,path.lastIndexOf(".")));
            }
        } catch (IOException e) {
            // An IOException from listing the folder leaves fontMap empty or partly filled, and
            // startup still continues.
            e.printStackTrace();
        }
        try {

            // If this asset cannot be loaded, defaultFont keeps its previous value and startup
            // goes on.
            Fonts.defaultFont = Typeface.createFromAsset(getAssets(),"fonts/together-webfont_0.ttf");
        } catch (RuntimeException e) {

            // Only the typeface-creation failure message gets the extra stack trace; any other
            // RuntimeException here is swallowed without output.
            if (e.getMessage().equals("native typeface cannot be made")) {

                try {
                    throw new Exception("the fontName that you use is not exist" +
                            " in file paht !!");
                } catch (Exception exception) {

                    exception.printStackTrace();
                }
            }
        }





        // When the device is offline at startup, the whole advertising-id report is skipped until
        // the next process start.
        if (AppUtils.isNetworkConnected(this)) {
            // Fetch the advertising id and report it once whenever it changes
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(final Void... params) {

                    AdvertisingIdClient.Info adInfo = null;
                    try {
                        // Blocking Play services call, which is why it runs in doInBackground; on
                        // any of the listed exceptions adInfo stays null.
                        adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());

                    } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IOException e) {
                        e.printStackTrace();
                    }
                    String id = null;

                    try {
                        // A null adInfo surfaces here as a NullPointerException, which is caught
                        // so that id stays null.
                        id = adInfo.getId();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    return id;
                }

                @Override
                protected void onPostExecute(final String id) {
                    advertisingId = id;


                    // Reports only a non-null id that differs, ignoring case, from the stored
                    // "AAID" value; the id is saved before the request, so a failed report is not
                    // retried.
                    if (advertisingId != null && !advertisingId.equalsIgnoreCase(SharedPrefs.getString(getApplicationContext(),"dalnolin","AAID", ""))){
                        SharedPrefs.saveString(getApplicationContext(),"dalnolin","AAID", advertisingId);

                        // Throwaway WebView, used only to read the default user-agent string and
                        // then destroyed.
                        WebView webView = new WebView(getApplicationContext());
                        WebSettings webSettings = webView.getSettings();
                        String ua = webSettings.getUserAgentString();
                        webView.destroy();
                        // The ad id is wrapped in a small JSON object, and both that object and
                        // the user agent are URI-encoded as query parameters.
                        String trackingURL = "http://tapestry.tapad.com/tapestry/1?ta_partner_id=YOUR_TAPAD_PARTNER_ID&ta_typed_did="
                                + Uri.encode("{\"HARDWARE_ANDROID_AD_ID\":\"" + advertisingId + "\"}") + "&ta_ua=" + Uri.encode(ua);
                        new TrackingRequestTask().execute(trackingURL);


                    }


                }
            }.execute();
        }
    }

    /**
     * Sends the GET off the main thread; onPostExecute is empty, so the returned string goes
     * nowhere.
     */
    final class TrackingRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            Response response = null;
            try {
                // On IOException response stays null, and String.valueOf turns it into "null".
                response = ApiClient.get(strings[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "00".concat(String.valueOf(response));
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }


}
