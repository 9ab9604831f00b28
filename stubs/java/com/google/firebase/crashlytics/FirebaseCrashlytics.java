// Stand-in for Firebase Crashlytics (a Google service, not available here): each call writes
// what it received to the Android log, tag FirebaseCrashlytics.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";

    public static FirebaseCrashlytics getInstance() {
        // A new object each call; Firebase gives one shared instance.
        return new FirebaseCrashlytics();
    }

    public void setUserId(String id) {
        Log.i(TAG, "setUserId " + id);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }
}
