/*
 * Runs the same verification as VerifyMeApi against the v1 proxy endpoint, but sends only the
 * phone number and last sync hash and reads no verify token or gift request time. status_code and
 * message are required; update, force and result are optional. Failures are printed and the
 * response is returned as far as parsing got.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class VerifyMeProxyApi {
    public VerifyMeProxyResponse verifyMeProxy(
            final String accessNumber,
            final String versionCode,
            final String lastSyncHash
    ) {
        final VerifyMeProxyResponse response = new VerifyMeProxyResponse();

        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("phone", accessNumber);
            // A null lastSyncHash removes the key from the body, as org.json's put does with null
            // values.
            json.put("last_sync_hash", lastSyncHash);


        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                okHttpResponse = ApiClient.postJson("https://server.example/api/v1/verify_me_proxy", json.toString(), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());

                    response.statusCode = response.json.getInt("status_code");
                    // A missing message aborts parsing here, so update, force and result stay null
                    // even if the reply had them.
                    response.message = response.json.getString("message");

                    // Check version update
                    if (response.json.has("update")) {
                        response.updateInfo = response.json.getString("update");
                    }

                    // Check force update
                    if (response.json.has("force")) {
                        response.forceUpdate = response.json.getString("force");
                    }

                    // Check result
                    if (response.json.has("result")) {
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

    public final class VerifyMeProxyResponse extends ApiResponse {
        public String updateInfo;
        public String forceUpdate;
        /**
         * Parsed result object when present, otherwise null; its keys are left for callers to
         * read.
         */
        public JSONObject result;
    }
}
