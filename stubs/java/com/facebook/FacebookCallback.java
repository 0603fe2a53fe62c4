// Stand-in for the Facebook SDK's FacebookCallback: onSuccess on success, onError on error.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    /**
     * The SDK's FacebookCallback also declares onCancel, which is absent here.
     */
    void onError(FacebookException error);
}
