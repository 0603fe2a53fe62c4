package com.bridavio.flextplan.utils;

import android.widget.Toast;

import com.dalnolin.bridavio.MyApplication;
import com.dalnolin.bridavio.R;

public final class Toaster {
    public static void showNetworkError() {
        // Uses the application context, so these need no Activity, but MyApplication.appContext must
        // already be set.
        Toast.makeText(MyApplication.appContext, R.string.network_error, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(String msg) {
        Toast.makeText(MyApplication.appContext, msg, 2000).show();
    }

    public static void showLongToast(String msg) {
        Toast.makeText(MyApplication.appContext, msg, Toast.LENGTH_LONG).show();
    }
}
