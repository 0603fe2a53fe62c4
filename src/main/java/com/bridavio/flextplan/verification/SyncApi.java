/*
 * Fetches the plan list by GET with versioned headers, passing the last known sync hash to ApiUrls
 * to build the URL, and returns the result array and the new hash from the reply. Neither reply
 * key is required, so an empty JSON object yields a response with both fields null. Errors are
 * printed and swallowed.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;
import com.bridavio.flextplan.utils.ApiUrls;

public final class SyncApi
{
    public SyncResponse sync(final String syncHash, final String versionCode)
    {
        final SyncResponse response = new SyncResponse();
        JSONObject json = null;

        try {
            json = new JSONObject();

            json.put("last_sync_hash", syncHash);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
            Response okHttpResponse = null;

            try {
                okHttpResponse = ApiClient.getWithVersion(ApiUrls.getPlanListUrl(syncHash), versionCode);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (okHttpResponse != null) {
                try {
                    response.json = new JSONObject(okHttpResponse.body().string());

                    if (response.json.has("result")) {
                        response.syncResult = response.json.getJSONArray("result");
                    }

                    if (response.json.has("last_sync_hash"))
                    {
                        // Null when the reply omits last_sync_hash or the request failed;
                        // VerifyMeApi and VerifyMeProxyApi also send a value under this same key.
                        response.lastSyncHash = response.json.getString("last_sync_hash");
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

    public final class SyncResponse extends ApiResponse
    {
        /**
         * Raw plan entries; nothing is parsed per element.
         */
        public JSONArray syncResult;
        public String lastSyncHash;
    }
}
