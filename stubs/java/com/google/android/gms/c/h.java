// Stand-in for Play services' Task, under its scrambled name (as the SMS retriever returns it): a
// task that already holds its outcome; a(e) is addOnSuccessListener, a(d) addOnFailureListener.
package com.google.android.gms.c;

public class h<T> {
    private final T result;
    private final Exception exception;

    public h(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public h<T> a(e<? super T> listener) {
        if (exception == null) {
            listener.a(result);
        }
        return this;
    }

    public h<T> a(d listener) {
        if (exception != null) {
            listener.a(exception);
        }
        return this;
    }
}
