/*
 * Builds endpoint URLs by formatting one path argument into fixed paths under a single base URL.
 * Its public static mutable fields are process-wide state that any code can read or overwrite.
 */
package com.bridavio.flextplan.utils;

public final class ApiUrls {

    private final static String OPT_URL = "https://plans.example/api/v1";

    public static boolean launchExtrasHandled = true;
    public static boolean planScreenShown, buyingForOtherNumber;
    public static String fromHistoryKey = "from_history";
    public static String selectedNumber = "";
    public static String planTable = "plan";

    /**
     * The hash is inserted as given, without URL encoding: "abc" gives OPT_URL +
     * "/hash/abc/get_plan_list".
     */
    public static String getPlanListUrl(String hash) {
        return String.format("%s/hash/%s/get_plan_list", OPT_URL, hash);
    }

    /**
     * As with the plan-list URL, the number goes in unencoded, after "/msisdn/".
     */
    public static String getBalanceUrl(String msisdn) {
        return String.format("%s/msisdn/%s/get_dalnolin_balance", OPT_URL, msisdn);
    }
}
