// Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common): remembers the
// context the app was initialised with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context context;

    public static void initializeApp(Context context) {
        FirebaseApp.context = context;
    }
}
