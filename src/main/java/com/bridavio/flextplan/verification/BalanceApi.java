/*
 * Fetches the balance for one access number with a versioned GET and maps the reply's status_code,
 * optional caption and message onto a BalanceResponse. Network and parse failures are printed and
 * swallowed, so callers always get a response object and must check its fields.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;
import com.bridavio.flextplan.utils.ApiUrls;

public final class BalanceApi
{
    public BalanceResponse fetchBalance(final String accessNumber, final String versionCode)
    {
        final BalanceResponse response = new BalanceResponse();
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("msisdn", accessNumber);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                // Blocking call; the URL comes from ApiUrls and the request carries the platform
                // and version_code headers.
                okHttpResponse = ApiClient.getWithVersion(ApiUrls.getBalanceUrl(accessNumber), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());
                    // Keys are read in order and a missing required key aborts the rest, so a
                    // reply without message keeps statusCode and title but leaves message
                    // untouched.
                    response.statusCode = response.json.getInt("status_code");

                    if (response.json.has("caption"))
                    {
                        response.title = response.json.getString("caption");
                    }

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

    public final class BalanceResponse extends ApiResponse
    {
        /**
         * Shown when the reply has no caption key.
         */
        public String title = "DalnoLin Balance";
    }
}
