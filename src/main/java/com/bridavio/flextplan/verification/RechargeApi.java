/*
 * Reports the outcome of a recharge by posting its amount, transaction id, source, invoice and
 * status, plus an error message when one is given. Only status_code is read back; all other reply
 * content is available only as raw JSON in response.json.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class RechargeApi
{
    public RechargeResponse saveRechargeResult(
            final String accessNumber,
            final String amount,
            final String transactionId,
            final String source,
            final String invoice,
            final String status,
            final String errorMessage,
            final String versionCode
    ) {
        final RechargeResponse response = new RechargeResponse();
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("phone", accessNumber);
            // All values go out as the strings given; amount is not parsed or checked.
            json.put("amount", amount);
            json.put("transaction_id", transactionId);
            json.put("source", source);
            json.put("invoice", invoice);
            json.put("status", status);

            // error_msg is omitted for a null message, so callers pass null when there is no error
            // text.
            if (errorMessage != null)
            {
                json.put("error_msg", errorMessage);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                // An I/O failure is printed and swallowed; the method still returns the response,
                // with nothing from the reply copied into it.
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/save_recharge_result", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());
                    response.statusCode = response.json.getInt("status_code");

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return response;
    }

    public final class RechargeResponse extends ApiResponse
    {
    }
}
