/*
 * Submits a plan purchase: builds a JSON body from the package figures, optional PIN and gift
 * details, posts it with versioned headers and maps status, recharge URL and messages back onto a
 * PurchasePlanResponse. Optional inputs are added only when present, so the server sees absent
 * keys rather than nulls. Like the other APIs here it never throws; failures are printed and the
 * response returns partly filled.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class PurchasePlanApi
{
    public PurchasePlanResponse purchasePlan(
            final String accessNumber,
            final String pin,
            final String packageData,
            final String packageVoice,
            final String voiceType,
            final String packageSms,
            final String packageValidity,
            final String packageFlexiTakaWithTax,
            final String packageFlexiTaka,

            final boolean isMyFlexiTakaOrOthersFlexiTaka,
            final String receiverMsisdn,
            final String verifyToken,
            final String giftRequestTime,

            final String versionCode
    ) {
        final PurchasePlanResponse response = new PurchasePlanResponse();

        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("msisdn", accessNumber);

            // A null pin omits otpValue; the same null check guards verify_token and
            // gift_request_time below.
            if (pin != null)
            {
                json.put("otpValue", pin);
            }

            json.put("data", packageData);
            // Units are fixed: data is always sent as MB and voice as Minutes, whatever strings
            // the caller passes.
            json.put("dataUnit", "MB");
            json.put("voice", packageVoice);
            json.put("voiceUnit", "Minutes");
            json.put("voiceType", voiceType);
            json.put("sms", packageSms);
            json.put("validity", packageValidity);
            json.put("FlexiPriceWithTax", packageFlexiTakaWithTax);
            json.put("flexiPrice", packageFlexiTaka);

            // receiverNumber is sent only when the flag is true; with false, receiverMsisdn is
            // ignored even if set.
            if (isMyFlexiTakaOrOthersFlexiTaka)
            {
                json.put("receiverNumber", receiverMsisdn);
            }

            if (verifyToken != null)
            {
                json.put("verify_token",verifyToken );
            }


            if (giftRequestTime != null)
            {
                json.put("gift_request_time", giftRequestTime);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null)
        {
            Response okHttpResponse = null;

            try
            {
                // Posted with platform and version_code headers through the TLS client.
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/purchase_plan", json.toString(), versionCode);

            } catch (IOException e)
            {
                e.printStackTrace();
            }

            if (okHttpResponse != null)
            {
                try
                {
                    response.json = new JSONObject(okHttpResponse.body().string());
                    response.statusCode = response.json.getInt("status_code");
                    // status is required alongside status_code and lands in the inherited error
                    // field; if either is missing, recharge_url, remarks and message are never
                    // read.
                    response.error = response.json.getString("status");
                    
                    if (response.json.has("recharge_url"))
                    {
                        response.rechargeUrl = response.json.getString("recharge_url");
                    }

                    // remarks and message are copied only when present and non-empty, so an empty
                    // string keeps whatever the fields already held.
                    if (response.json.has("remarks") && response.json.getString("remarks") != null && !response.json.getString("remarks").isEmpty())
                    {
                        response.defaultMessage = response.json.getString("remarks");
                    }
                    
                    if (response.json.has("message") && response.json.getString("message") != null && !response.json.getString("message").isEmpty())
                    {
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

    public final class PurchasePlanResponse extends ApiResponse
    {
        /**
         * Set only when the reply contains recharge_url; otherwise null.
         */
        public String rechargeUrl;
    }
}
