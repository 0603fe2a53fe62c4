/*
 * Independent static helpers: an Integer comparator, an app version lookup, a color lookup that
 * branches on API level, a megabyte-to-text formatter, a substring cut at positions read from
 * SharedPrefs, and an active-network check. extractDigits is the only one that reads stored
 * settings.
 */
package com.bridavio.flextplan.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.Comparator;

public final class AppUtils {

    /**
     * Casts both arguments to Integer, so any other type throws ClassCastException and a null
     * throws NullPointerException.
     */
    public static final class IntegerComparator implements Comparator<Object> {
        @Override
        public final int compare(Object o1, Object o2) {
            return ((Integer) o1).compareTo((Integer) o2);
        }


    }
     public static int getVersionCode(Context context){
        // This value is returned unchanged if the package lookup fails.
        int versionCode = 19;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    public static final int getColorCompat(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }
    
    public static String formatDataSize(final int dataInMBs){
        String convertedData = null;
        Log.e("getDataConversion", String.valueOf(dataInMBs));
        // Values of 1024 and up become GB. 1536 gives "1.5 GB" through double division, 2048 gives
        // "2 GB" through integer division, and 1023 gives "1023 MB".
        if (dataInMBs > 1023) {
            if (dataInMBs % 1024 != 0){
                convertedData = ((double) dataInMBs / 1024) + " GB";
            } else {
                convertedData = (dataInMBs / 1024) + " GB";
            }
        } else {
            convertedData = dataInMBs + " MB";
        }
        Log.e("convertedData", String.valueOf(convertedData));
        return convertedData;
    }
    
    public static String extractDigits(String input, Context context) {
        // 0 based indexing
        int startIndex = SharedPrefs.getInt(context, "dalnolin", "opt_position", 50) - 1;
        // The stored position is 1-based and the end index is exclusive. With the defaults,
        // startIndex 49 and endIndex 53 take the 50th to 53rd characters, and a shorter input
        // throws StringIndexOutOfBoundsException.
        int endIndex = SharedPrefs.getInt(context, "dalnolin", "opt_no_of_digits", 4) + startIndex;
        return input.substring(startIndex, endIndex);
    }
    
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Returns false when there is no active network at all.
        return networkInfo != null && networkInfo.isConnected();
    }
}
