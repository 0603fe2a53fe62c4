// Stand-in for Play services' GooglePlayServicesNotAvailableException, under its scrambled name.
package com.google.android.gms.common;

public class d_2 extends Exception {
}
