/*
 * Posts the phone number as JSON, with the device token in a header, and reads status_code and
 * message from the reply into a DeviceTokenResponse. No exception escapes: I/O and JSON failures
 * are printed and the partly filled response is returned.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class DeviceTokenApi
{
    public DeviceTokenResponse saveDeviceToken(final String accessNumber, final String deviceToken)
    {
        final DeviceTokenResponse response = new DeviceTokenResponse();

        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("phone", accessNumber);

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                // Uses postDeviceToken, so no platform or version_code header is sent, unlike the
                // other endpoints.
                okHttpResponse = ApiClient.postDeviceToken("https://server.example/api/v1/save_device_token", json.toString(), deviceToken);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());

                    // getInt throws JSONException if status_code is missing or not numeric, which
                    // also skips reading message.
                    response.statusCode = response.json.getInt("status_code");
                    response.message = response.json.getString("message");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public final class DeviceTokenResponse extends ApiResponse
    {
    }
}
