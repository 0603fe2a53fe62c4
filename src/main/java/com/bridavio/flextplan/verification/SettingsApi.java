/*
 * Loads the app's server-driven settings with a versioned GET and copies them from the result
 * object onto a SettingsResponse whose fields start as built-in defaults. Keys are read one by one
 * in a fixed order, and the first missing or wrongly typed required key throws JSONException,
 * which is printed and stops parsing, so every later field keeps its default while earlier ones
 * hold server values. A network failure returns the response with all defaults.
 */
package com.bridavio.flextplan.verification;

import okhttp3.Response;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridavio.flextplan.helper.ApiClient;

public final class SettingsApi
{
    public SettingsResponse fetchSettings(final String versionCode)
    {
        final SettingsResponse response = new SettingsResponse();
        Response okHttpResponse = null;

        try {
            // Sends only the platform and version_code headers; there is no body.
            okHttpResponse = ApiClient.getWithVersion("https://server.example/api/v1/get_settings", versionCode);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (okHttpResponse != null) {
            try {
                // string() consumes and closes the body; a body that is not JSON throws
                // JSONException here, leaving every field at its default.
                response.rootJson = new JSONObject(okHttpResponse.body().string());
                // Both status_code and the result object are required; without either, no setting
                // is copied and all defaults remain.
                response.statusCode = response.rootJson.getInt("status_code");

                response.result = response.rootJson.getJSONObject("result");

                // Yes/no flags: only the exact strings yes and no change the boolean, so any other
                // value, such as YES or 1, leaves it at its default of false.
                if (response.result.getString("check_3g_login").equals("yes")
                        || response.result.getString("check_3g_login").equals("no"))
                {
                    response.check3gLogin = response.result.getString("check_3g_login").equals("yes");
                }

                // Same rule for the fallback flag; it is read after check_3g_login, so a missing
                // check_3g_login leaves both at false.
                if (response.result.getString("check_3g_login_fallback").equals("yes")
                        || response.result.getString("check_3g_login_fallback").equals("no"))
                {
                    response.check3gLoginFallback = response.result.getString("check_3g_login_fallback").equals("yes");
                }

                if (response.result.getString("gift_to_other").equals("yes")
                        || response.result.getString("gift_to_other").equals("no"))
                {
                    response.giftToOther = response.result.getString("gift_to_other").equals("yes");
                }

                // The label and value arrays are the only optional keys in result; each stays null
                // when absent.
                if (response.result.has("net_type_label_array"))
                {
                    response.netTypeLabels = response.result.getJSONArray("net_type_label_array");
                }

                if (response.result.has("net_type_value_array"))
                {
                    response.netTypeValues = response.result.getJSONArray("net_type_value_array");
                }

                // Text settings are required keys, but an empty string keeps the built-in default
                // instead of blanking it.
                if (!response.result.getString("balance_check_option").isEmpty())
                {
                    response.balanceCheckOption = response.result.getString("balance_check_option");
                }

                // Thresholds are required integers with no empty-string escape; a missing one
                // stops parsing and later fields keep their defaults.
                response.otpRequestThreshold = response.result.getInt("otp_request_threshold");

                response.wrongPinThreshold = response.result.getInt("wrong_pin_threshold");

                // From here on each text key follows the same non-empty rule, and their order
                // decides which defaults survive a missing key: if offers_url is absent, offersUrl
                // and every field read after it keep their defaults.
                if (!response.result.getString("registration_success_content").isEmpty())
                {
                    response.registrationSuccessContent = response.result.getString("registration_success_content");
                }

                if (!response.result.getString("success_button_text").isEmpty())
                {
                    response.successButtonText = response.result.getString("success_button_text");
                }

                if (!response.result.getString("share_with_frnd_text").isEmpty())
                {
                    response.shareWithFriendText = response.result.getString("share_with_frnd_text");
                }

                if (!response.result.getString("opt_in_string").isEmpty())
                {
                    // Expected format: "<first>-<second>"
                    response.optInString = response.result.getString("opt_in_string");

                    // Only the first two hyphen-separated parts are used: 75-4 gives optPosition
                    // 75 and optDigitCount 4, and 10-6-2 gives 10 and 6.
                    response.optPosition = Integer.parseInt(response.optInString.split("-")[0]);

                    response.optDigitCount = Integer.parseInt(response.optInString.split("-")[1]);
                }

                if (!response.result.getString("offers_url").isEmpty())
                {
                    response.offersUrl = response.result.getString("offers_url");
                }

                if (!response.result.getString("success_title").isEmpty())
                {
                    response.successTitle = response.result.getString("success_title");
                }

                if (!response.result.getString("purchase_success_content").isEmpty())
                {
                    response.purchaseSuccessContent = response.result.getString("purchase_success_content");
                }

                if (!response.result.getString("recommended_app_title").isEmpty())
                {
                    response.recommendedAppTitle = response.result.getString("recommended_app_title");
                }

                if (!response.result.getString("recommended_offer_title").isEmpty())
                {
                    response.recommendedOfferTitle = response.result.getString("recommended_offer_title");
                }

                if (!response.result.getString("thanks_text").isEmpty())
                {
                    response.thanksText = response.result.getString("thanks_text");
                }

                if (!response.result.getString("app_image_1").isEmpty())
                {
                    response.appImage1 = response.result.getString("app_image_1");
                }

                if (!response.result.getString("app_image_1_link").isEmpty())
                {
                    response.appImage1Link = response.result.getString("app_image_1_link");
                }

                if (!response.result.getString("app_image_2").isEmpty())
                {
                    response.appImage2 = response.result.getString("app_image_2");
                }

                if (!response.result.getString("app_image_2_link").isEmpty())
                {
                    response.appImage2Link = response.result.getString("app_image_2_link");
                }


                if (!response.result.getString("app_image_3").isEmpty())
                {
                    response.appImage3 = response.result.getString("app_image_3");
                }

                if (!response.result.getString("app_image_3_link").isEmpty())
                {
                    response.appImage3Link = response.result.getString("app_image_3_link");
                }


                // Offer images and links are copied even when empty, so an empty server value
                // blanks them, unlike the app image fields above; their defaults are empty strings
                // too.
                response.offerImage1 = response.result.getString("offer_image_1");

                response.offerImage1Link = response.result.getString("offer_image_1_link");

                response.offerImage2 = response.result.getString("offer_image_2");

                response.offerImage2Link = response.result.getString("offer_image_2_link");

                response.offerImage3 = response.result.getString("offer_image_3");

                response.offerImage3Link = response.result.getString("offer_image_3_link");


            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return response;
    }

    /**
     * Settings holder whose defaults apply whenever the matching key is empty, was not reached
     * before parsing stopped, or the request failed.
     */
    public final class SettingsResponse extends ApiResponse
    {
        /**
         * The whole parsed reply, while result holds its result object; both stay null if the
         * request or the first parse fails.
         */
        public JSONObject rootJson;
        /**
         * Filled from net_type_label_array and net_type_value_array when present, else null;
         * elements are kept as raw JSON.
         */
        public JSONArray netTypeLabels;
        public JSONArray netTypeValues;
        public JSONObject result;

        /**
         * Each flag changes only on an exact yes or no from the server; otherwise it stays false.
         */
        public boolean check3gLogin;
        public boolean check3gLoginFallback;
        public boolean giftToOther;
        public int otpRequestThreshold = 3;
        public int wrongPinThreshold = 3;
        public String registrationSuccessContent = "Registration successfully completed.";
        public String successButtonText = "Let's Start";
        public String shareWithFriendText = "Use DalnoLin app & enjoy great savings!\nDownload now from Play Store: https://goo.gl/dJJUxo";
        /**
         * The defaults for optInString, optPosition and optDigitCount agree, since 75-4 splits
         * into 75 and 4, and the three should stay in step if one default changes.
         */
        public String optInString = "75-4";
        public String balanceCheckOption = "api";
        public int optPosition = 75;
        public int optDigitCount = 4;
        /**
         * fetchSettings never sets termsUrl, so it keeps this default.
         */
        public String termsUrl = "https://server.example/dalnolin_test/terms_conditions";
        public String offersUrl = "https://server.example/dalnolin_test/offers";
        public String successTitle = "SUCCESS";
        public String purchaseSuccessContent = "recommended apps";
        public String recommendedAppTitle = "recommended apps";
        public String recommendedOfferTitle = "recommended offers test";
        public String thanksText = "Thank you for using DalnoLin";
        public String appImage1 = "wowbox.png";
        public String appImage2 = "musicapp.png";
        public String appImage3 = "mygp.png";

        public String appImage1Link = "https://play.google.com/store/apps/details?id=com.telenor.ads&hl=en";
        public String appImage2Link = "https://play.google.com/store/apps/details?id=co.gpmusic&hl=en";
        public String appImage3Link = "https://play.google.com/store/apps/details?id=com.portonics.mygp";

        public String offerImage1 = "";
        public String offerImage2 = "";
        public String offerImage3 = "";

        public String offerImage1Link = "";
        public String offerImage2Link = "";
        public String offerImage3Link = "";
    }
}
