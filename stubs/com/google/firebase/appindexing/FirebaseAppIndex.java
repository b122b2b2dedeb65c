// Stand-in for Firebase App Indexing (com.google.firebase.appindexing): logs the pages it is given,
// instead of handing them to Google's on-device index.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseAppIndex {

    private static final String TAG = "FirebaseAppIndex";
    private static final FirebaseAppIndex instance = new FirebaseAppIndex();

    public static FirebaseAppIndex getInstance() {
        return instance;
    }

    public void update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            Log.i(TAG, "update " + indexable);
        }
    }
}
