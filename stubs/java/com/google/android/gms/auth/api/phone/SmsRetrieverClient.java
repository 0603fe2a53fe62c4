// Stand-in for Play services' SmsRetrieverClient: starting the retriever always succeeds.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public final class SmsRetrieverClient {

    public Task<Void> startSmsRetriever() {
        return new Task<>(null, null);
    }
}
