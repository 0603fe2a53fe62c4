package com.bridavio.flextplan.utils;

public final class ApiUrls {

    private final static String OPT_URL = "https://plans.example/api/v1";

    public static boolean enabled = true;
    public static boolean loading, busy;
    public static String fromHistoryKey = "from_history";
    public static String selectedNumber = "";
    public static String planKey = "plan";

    /**
     * The value is inserted as given, without URL encoding: "abc" gives OPT_URL +
     * "/hash/abc/get_plan_list".
     */
    public static String getPlanListUrl(String val) {
        return String.format("%s/hash/%s/get_plan_list", OPT_URL, val);
    }

    public static String getBalanceUrl(String val) {
        return String.format("%s/msisdn/%s/get_dalnolin_balance", OPT_URL, val);
    }
}
