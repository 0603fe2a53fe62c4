// Stand-in for Play services' CommonStatusCodes: the status code of a success.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
