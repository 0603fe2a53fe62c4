/*
 * Asks the server for a recharge URL for a phone number and amount, returning it in a
 * RechargeUrlResponse. Unlike most APIs here it reads no status_code or message, only the optional
 * recharge_url. Failures are printed and swallowed.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class RechargeUrlApi
{
    public RechargeUrlResponse fetchRechargeUrl(final String accessNumber, final String flexiTaka, final String versionCode)
    {
        final RechargeUrlResponse response = new RechargeUrlResponse();

        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("phone", accessNumber);
            json.put("amount", flexiTaka);

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                // Blocking POST with platform and version_code headers.
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/get_recharge_url", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());

                    // A reply without recharge_url is not treated as an error: rechargeUrl stays
                    // null and the caller must check it.
                    if (response.json.has("recharge_url")) {
                        response.rechargeUrl = response.json.getString("recharge_url");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public final class RechargeUrlResponse extends ApiResponse
    {

        /**
         * Null unless the reply carried recharge_url; a parse or network failure also leaves it
         * null.
         */
        public String rechargeUrl;
    }
}
