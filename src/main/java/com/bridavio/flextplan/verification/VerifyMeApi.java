/*
 * Verifies a phone number against the v2 endpoint, sending the last sync hash and, when given, the
 * caller's own and purchase numbers. The reply's status_code and message are required; update,
 * force, verify_token, gift_request_time and result are optional and copied when present. The
 * verify token and gift request time read here match inputs of PurchasePlanApi.purchasePlan, which
 * sends them under the same keys. All failures are printed and swallowed.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class VerifyMeApi
{
    public VerifyMeResponse verifyMe(
            final String accessNumber,
            final String myNumber,
            final String purchaseNumber,
            final String versionCode,
            final String lastSyncHash
    )
    {
        final VerifyMeResponse response = new VerifyMeResponse();

        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("phone", accessNumber);
            // last_sync_hash is always put, but org.json drops a key whose value is null, so
            // passing null sends no hash at all.
            json.put("last_sync_hash", lastSyncHash);

            // my_number and purchase_number are omitted when null rather than sent empty.
            if (myNumber != null)
            {
                json.put("my_number", myNumber);
            }

            if (purchaseNumber != null)
            {
                json.put("purchase_number", purchaseNumber);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                okHttpResponse = ApiClient.postJson("https://server.example/api/v2/verify_me", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());

                    // If status_code or message is missing, the optional keys below are never
                    // checked, so update and force info is lost with them.
                    response.statusCode = response.json.getInt("status_code");
                    response.message = response.json.getString("message");

                    // Check version update
                    if (response.json.has("update"))
                    {
                        // update and force are kept as raw strings; their values are not
                        // interpreted here.
                        response.updateInfo = response.json.getString("update");
                    }

                    // Check force update
                    if (response.json.has("force"))
                    {
                        response.forceUpdate = response.json.getString("force");
                    }

                    // Check verify token
                    if (response.json.has("verify_token"))
                    {
                        response.verifyToken = response.json.getString("verify_token");
                    }

                    // Check gift_request_time
                    if (response.json.has("gift_request_time"))
                    {
                        response.giftRequestTime = response.json.getString("gift_request_time");
                    }

                    // Check result
                    if (response.json.has("result"))
                    {
                        response.result = response.json.getJSONObject("result");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public final class VerifyMeResponse extends ApiResponse
    {
        public String updateInfo;
        public String forceUpdate;
        /**
         * Null unless the reply had verify_token; PurchasePlanApi sends verify_token only when it
         * is non-null.
         */
        public String verifyToken;
        public String giftRequestTime;
        public JSONObject result;
    }
}
