/*
 * Handles a refreshed messaging token by storing it in the "dalnolin" prefs and clearing a saved
 * flag. If a registered number exists, it sends the number and token to the server on a new thread
 * and sets the flag to true only when the reply status is 200.
 */
package com.bridavio.flextplan.pushnotification;

import android.util.Log;

import com.bridavio.flextplan.utils.SharedPrefs;
import com.bridavio.flextplan.verification.DeviceTokenApi;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public final void onTokenRefresh() {
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.e("InstanceId", "InstanceID: " + token);

        //Instance Id and boolean saved as refreshed.
        SharedPrefs.saveBoolean(getApplicationContext(), "dalnolin", "on_refresh_fcm_iid_saved", false);
        SharedPrefs.saveString(getApplicationContext(), "dalnolin", "fcm_device_instance_id", token);

        final String registeredNumber = SharedPrefs.getString(getApplicationContext(), "dalnolin", "registered_number", null);
        if (registeredNumber!=null) {
            // The network call runs on its own thread, so onTokenRefresh returns without waiting
            // for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (new DeviceTokenApi().saveDeviceToken(registeredNumber, token).statusCode == 200) {
                        SharedPrefs.saveBoolean(getApplicationContext(), "dalnolin", "on_refresh_fcm_iid_saved", true);
                    }
                }
            }).start();
        }
    }
}
