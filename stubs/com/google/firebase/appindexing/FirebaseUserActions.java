// Stand-in for Firebase App Indexing (com.google.firebase.appindexing): logs the user actions that
// end, instead of reporting them to Google.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {

    private static final String TAG = "FirebaseUserActions";
    private static final FirebaseUserActions instance = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return instance;
    }

    public void end(Action action) {
        Log.i(TAG, "end " + action);
    }
}
