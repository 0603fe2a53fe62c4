// Stand-in for Play services' SMS retriever (SmsRetriever): getClient gives a client whose
// startSmsRetriever always succeeds; the matching SMS then arrives as the SMS_RETRIEVED broadcast
// (Status and message in extras).
package com.google.android.gms.auth.api.phone;

import android.app.Activity;

public final class SmsRetriever {

    public static SmsRetrieverClient getClient(Activity activity) {
        return new SmsRetrieverClient();
    }
}
