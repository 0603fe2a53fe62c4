/*
 * Sends a phone number and PIN as JSON through ApiClient.postJson, then reads status_code and
 * message from the JSON body into a VerifyResult. Failures never reach the caller as exceptions:
 * each is printed, and the result is returned with whatever was filled before the failure.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class PinVerifier
{
    public VerifyResult verifyPin(final String accessNumber, final String pin, final String versionCode)
    {
        // Returned on every path. When the request fails or status_code cannot be read, callers
        // see statusCode 0 and a null message.
        final VerifyResult response = new VerifyResult();

        JSONObject json = null;

        try {
            json = new JSONObject();
            json.put("phone", accessNumber);
            json.put("pin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/verify_pin", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    // json is set before status_code and message are read, so a body lacking
                    // either key still leaves the parsed json on the result.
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

    public final class VerifyResult extends ApiResponse
    {
    }
}
