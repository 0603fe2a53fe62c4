// Stand-in for Play services' OnFailureListener, under its scrambled name.
package com.google.android.gms.c;

public interface d {
    void a(Exception e);
}
