// Stand-in for Crashlytics: a non-fatal exception goes to the log, with its stack trace.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
