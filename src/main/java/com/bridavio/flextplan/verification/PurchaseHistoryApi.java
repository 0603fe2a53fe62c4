/*
 * Requests the purchases of one phone number between two dates and returns them as the raw JSON
 * array under result. It follows the same pattern as the other APIs here: every failure is printed
 * and swallowed, and whatever was parsed before it stays in the response.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class PurchaseHistoryApi
{
    public PurchaseHistoryResponse fetchPurchaseHistory(
            final String accessNumber,
            final String dateFrom,
            final String dateTo,
            final String versionCode
    ) {
        final PurchaseHistoryResponse response = new PurchaseHistoryResponse();

        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("phone", accessNumber);
            json.put("date_from", dateFrom);
            // Dates are sent exactly as given; no format is checked here.
            json.put("date_to", dateTo);

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/get_purchase_history", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());
                    // status_code is required while result and message are optional, so a reply
                    // with only status_code still parses and purchaseHistory stays null.
                    response.statusCode = response.json.getInt("status_code");

                    if (response.json.has("result")) {
                        response.purchaseHistory = response.json.getJSONArray("result");
                    }

                    if (response.json.has("message")) {
                        response.message = response.json.getString("message");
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

    public final class PurchaseHistoryResponse extends ApiResponse {

        /**
         * Null when the reply has no result key; elements are passed through unparsed.
         */
        public JSONArray purchaseHistory;
    }
}
