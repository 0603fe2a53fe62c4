// Stand-in for Play services' OnSuccessListener, under its scrambled name.
package com.google.android.gms.c;

public interface e<T> {
    void a(T result);
}
