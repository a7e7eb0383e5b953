// Stand-in for the Crashlytics crash reporting kit, which no reachable registry serves:
// exceptions go to Android's log instead of a crash reporting service.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
