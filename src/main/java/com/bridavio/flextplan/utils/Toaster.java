package com.bridavio.flextplan.utils;

import android.widget.Toast;

import com.dalnolin.bridavio.MyApplication;
import com.dalnolin.bridavio.R;

public final class Toaster {
    public static void showNetworkError() {
        // Uses the application context, so these need no Activity, but MyApplication.context must
        // already be set.
        Toast.makeText(MyApplication.context, R.string.network_error, Toast.LENGTH_LONG).show();
    }

    public static void showShortToast(String msg) {
        Toast.makeText(MyApplication.context, msg, 2000).show();
    }

    public static void showLongToast(String msg) {
        Toast.makeText(MyApplication.context, msg, 7000).show();
    }
}
