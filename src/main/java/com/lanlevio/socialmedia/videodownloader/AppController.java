/*
 * Application subclass that stores itself in a static field when the process starts, and builds
 * one Volley request queue on first use.
 */
package com.lanlevio.socialmedia.videodownloader;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController extends Application {

    private static AppController instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        // The queue is built on the first call and reused after it; getInstance returns null until
        // onCreate has run.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }
}
