// Stand-in for Play services' GooglePlayServicesRepairableException, under its scrambled name.
package com.google.android.gms.common;

public class e extends Exception {
}
