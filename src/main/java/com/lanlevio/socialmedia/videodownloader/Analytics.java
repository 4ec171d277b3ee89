/*
 * Forwards a named event to Firebase Analytics, with an optional parameter Bundle; the
 * two-argument form passes null, so the event is logged with no parameters.
 */
package com.lanlevio.socialmedia.videodownloader;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    public static void sendEvent(Context context, String name) {
        sendEvent(context, name, null);
    }

    public static void sendEvent(Context context, String name, Bundle params) {
        FirebaseAnalytics.getInstance(context).logEvent(name, params);
    }
}
