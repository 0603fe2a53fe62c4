// Stand-in for Play services' SMS retriever (SmsRetriever / SmsRetrieverClient), under its
// scrambled name: a(activity) is getClient, a() is startSmsRetriever. Starting always succeeds;
// the matching SMS then arrives as the SMS_RETRIEVED broadcast (Status and message in extras).
package com.google.android.gms.auth.api.a;

import android.app.Activity;

import com.google.android.gms.c.h;

public final class a_2 {

    public static a_2 a(Activity activity) {
        return new a_2();
    }

    public h<Void> a() {
        return new h<>(null, null);
    }
}
