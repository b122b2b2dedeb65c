// Stand-in for Helpshift's support SDK (com.helpshift.HelpshiftUnity): it logs the push it was
// handed instead of showing Helpshift's conversation.
package com.helpshift;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class HelpshiftUnity {

    private static final String TAG = "HelpshiftUnity";

    public static void handlePush(Context context, Map<String, String> data) {
        Log.i(TAG, "handlePush " + data);
    }
}
