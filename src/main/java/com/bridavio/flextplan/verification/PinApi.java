/*
 * Asks the server for a PIN by posting the phone number with versioned headers, then copies
 * status_code and message from the JSON reply into a PinResponse. Failures are printed, never
 * thrown, so a failed request just yields an unfilled response.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class PinApi
{
    public PinResponse requestPin(final String accessNumber, final String versionCode)
    {
        final PinResponse response = new PinResponse();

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
                // Blocks until the server answers, so this must run off the main thread.
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/get_pin", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    // string() reads the whole body and closes it, so the body can be read only
                    // once.
                    response.json = new JSONObject(okHttpResponse.body().string());
                    response.statusCode = response.json.getInt("status_code");
                    response.message = response.json.getString("message");

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public final class PinResponse extends ApiResponse
    {
    }
}
